// Stand-in for Minecraft's net.minecraft.util.GsonHelper: typed reads from gson JSON objects that fail with a
// readable JsonSyntaxException ("Missing x, expected to find a y" / "Expected x to be a y, was z").
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static boolean isBooleanValue(JsonObject json, String member) {
        return isValidPrimitive(json, member) && json.getAsJsonPrimitive(member).isBoolean();
    }

    public static boolean isValidPrimitive(JsonObject json, String member) {
        return isValidNode(json, member) && json.get(member).isJsonPrimitive();
    }

    public static boolean isValidNode(JsonObject json, String member) {
        return json != null && json.get(member) != null && !json.get(member).isJsonNull();
    }

    public static String convertToString(JsonElement json, String member) {
        if (json.isJsonPrimitive()) {
            return json.getAsString();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a string, was " + getType(json));
    }

    public static String getAsString(JsonObject json, String member) {
        return convertToString(require(json, member, "a string"), member);
    }

    public static String getAsString(JsonObject json, String member, String fallback) {
        return json.has(member) ? convertToString(json.get(member), member) : fallback;
    }

    public static boolean convertToBoolean(JsonElement json, String member) {
        if (json.isJsonPrimitive()) {
            return json.getAsBoolean();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a Boolean, was " + getType(json));
    }

    public static boolean getAsBoolean(JsonObject json, String member) {
        return convertToBoolean(require(json, member, "a Boolean"), member);
    }

    public static boolean getAsBoolean(JsonObject json, String member, boolean fallback) {
        return json.has(member) ? convertToBoolean(json.get(member), member) : fallback;
    }

    public static float convertToFloat(JsonElement json, String member) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return json.getAsFloat();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a Float, was " + getType(json));
    }

    public static float getAsFloat(JsonObject json, String member) {
        return convertToFloat(require(json, member, "a Float"), member);
    }

    public static float getAsFloat(JsonObject json, String member, float fallback) {
        return json.has(member) ? convertToFloat(json.get(member), member) : fallback;
    }

    public static int convertToInt(JsonElement json, String member) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return json.getAsInt();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a Int, was " + getType(json));
    }

    public static int getAsInt(JsonObject json, String member) {
        return convertToInt(require(json, member, "a Int"), member);
    }

    public static int getAsInt(JsonObject json, String member, int fallback) {
        return json.has(member) ? convertToInt(json.get(member), member) : fallback;
    }

    public static JsonObject convertToJsonObject(JsonElement json, String member) {
        if (json.isJsonObject()) {
            return json.getAsJsonObject();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a JsonObject, was " + getType(json));
    }

    public static JsonObject getAsJsonObject(JsonObject json, String member) {
        return convertToJsonObject(require(json, member, "a JsonObject"), member);
    }

    public static JsonObject getAsJsonObject(JsonObject json, String member, JsonObject fallback) {
        return json.has(member) ? convertToJsonObject(json.get(member), member) : fallback;
    }

    public static JsonArray convertToJsonArray(JsonElement json, String member) {
        if (json.isJsonArray()) {
            return json.getAsJsonArray();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a JsonArray, was " + getType(json));
    }

    public static JsonArray getAsJsonArray(JsonObject json, String member) {
        return convertToJsonArray(require(json, member, "a JsonArray"), member);
    }

    public static JsonArray getAsJsonArray(JsonObject json, String member, JsonArray fallback) {
        return json.has(member) ? convertToJsonArray(json.get(member), member) : fallback;
    }

    public static JsonElement getNonNull(JsonObject json, String member) {
        JsonElement element = json.get(member);
        if (element == null || element.isJsonNull()) {
            throw new JsonSyntaxException("Missing field " + member);
        }
        return element;
    }

    /** Describes a JSON value for error messages, e.g. "an array (["a"])". */
    public static String getType(JsonElement json) {
        // This cuts the text off after its first 10 characters, where Minecraft's GsonHelper
        // shortens it in the middle to 10 characters. A JSON null gives "NULL" here and "null
        // (json)" in Minecraft.
        String text = String.valueOf(json);
        if (text.length() > 10) {
            text = text.substring(0, 10) + "...";
        }
        if (json == null) {
            return "null (missing)";
        } else if (json.isJsonNull()) {
            return "NULL";
        } else if (json.isJsonArray()) {
            return "an array (" + text + ")";
        } else if (json.isJsonObject()) {
            return "an object (" + text + ")";
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return "a number (" + text + ")";
            }
            if (primitive.isBoolean()) {
                return "a boolean (" + text + ")";
            }
        }
        return text;
    }

    /**
     * Both parse methods go through JsonParser, which reads leniently, while Minecraft's
     * GsonHelper.parse reads strictly, so malformed JSON that Minecraft rejects can be accepted
     * here.
     */
    public static JsonObject parse(String text) {
        return convertToJsonObject(JsonParser.parseString(text), "top element");
    }

    public static JsonObject parse(Reader reader) {
        return convertToJsonObject(JsonParser.parseReader(reader), "top element");
    }

    private static JsonElement require(JsonObject json, String member, String expected) {
        JsonElement element = json.get(member);
        if (element == null) {
            throw new JsonSyntaxException("Missing " + member + ", expected to find " + expected);
        }
        return element;
    }
}
