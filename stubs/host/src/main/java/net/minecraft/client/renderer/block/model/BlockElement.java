// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockElement: one cuboid of a block
// model ("from"/"to" corners in 1/16 block units, optional rotation, shading), read from model JSON by its
// Deserializer, which enforces the vanilla bounds and the allowed rotation angles.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.GsonHelper;

import org.joml.Vector3f;

/**
 * Unlike the game's class, each face keeps only its texture reference, so uv, cullface, tint index
 * and face rotation are never read or stored.
 */
public class BlockElement {
    public final Vector3f from;
    public final Vector3f to;
    /** Texture reference ("#side") of each face the element has. */
    public final Map<Direction, String> faces;
    public final BlockElementRotation rotation;
    public final boolean shade;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, String> faces, BlockElementRotation rotation, boolean shade) {
        this.from = from;
        this.to = to;
        this.faces = faces;
        this.rotation = rotation;
        this.shade = shade;
    }

    @Override
    public String toString() {
        return "BlockElement{from=" + from + ", to=" + to + ", faces=" + faces.keySet() + ", rotation=" + rotation + "}";
    }

    public static class Deserializer implements JsonDeserializer<BlockElement> {
        @Override
        public BlockElement deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject element = json.getAsJsonObject();
            Vector3f from = getFrom(element);
            Vector3f to = getTo(element);
            BlockElementRotation rotation = getRotation(element);
            Map<Direction, String> faces = getFaces(element);
            if (element.has("shade") && !GsonHelper.isBooleanValue(element, "shade")) {
                throw new JsonParseException("Expected shade to be a Boolean");
            }
            boolean shade = GsonHelper.getAsBoolean(element, "shade", true);
            return new BlockElement(from, to, faces, rotation, shade);
        }

        private BlockElementRotation getRotation(JsonObject element) {
            if (!element.has("rotation")) {
                return null;
            }
            JsonObject rotation = GsonHelper.getAsJsonObject(element, "rotation");
            Vector3f origin = getVector3f(rotation, "origin");
            origin.mul(0.0625F);
            Direction.Axis axis = getAxis(rotation);
            float angle = getAngle(rotation);
            boolean rescale = GsonHelper.getAsBoolean(rotation, "rescale", false);
            return new BlockElementRotation(origin, axis, angle, rescale);
        }

        /** Vanilla models may only turn an element by -45, -22.5, 0, 22.5 or 45 degrees. */
        private float getAngle(JsonObject rotation) {
            float angle = GsonHelper.getAsFloat(rotation, "angle");
            if (angle != 0.0F && Math.abs(angle) != 22.5F && Math.abs(angle) != 45.0F) {
                throw new JsonParseException("Invalid rotation " + angle + " found, only -45/-22.5/0/22.5/45 allowed");
            }
            return angle;
        }

        private Direction.Axis getAxis(JsonObject rotation) {
            String name = GsonHelper.getAsString(rotation, "axis");
            Direction.Axis axis = Direction.Axis.byName(name.toLowerCase(Locale.ROOT));
            if (axis == null) {
                throw new JsonParseException("Invalid rotation axis: " + name);
            }
            return axis;
        }

        private Map<Direction, String> getFaces(JsonObject element) {
            Map<Direction, String> faces = new EnumMap<>(Direction.class);
            // An element with no "faces" member, or an empty one, is accepted here, whereas the
            // game rejects it with an error asking for between 1 and 6 faces.
            if (!element.has("faces")) {
                return faces;
            }
            for (Map.Entry<String, JsonElement> entry : GsonHelper.getAsJsonObject(element, "faces").entrySet()) {
                Direction direction = Direction.byName(entry.getKey());
                if (direction == null) {
                    throw new JsonParseException("Unknown facing: " + entry.getKey());
                }
                faces.put(direction, GsonHelper.getAsString(entry.getValue().getAsJsonObject(), "texture"));
            }
            return faces;
        }

        /** Each corner coordinate must lie within -16..32, one block around the model's own block. */
        private Vector3f getFrom(JsonObject element) {
            Vector3f from = getVector3f(element, "from");
            if (from.x() < -16.0F || from.y() < -16.0F || from.z() < -16.0F || from.x() > 32.0F || from.y() > 32.0F || from.z() > 32.0F) {
                throw new JsonParseException("'from' specifier exceeds the allowed boundaries: " + from);
            }
            return from;
        }

        private Vector3f getTo(JsonObject element) {
            Vector3f to = getVector3f(element, "to");
            if (to.x() < -16.0F || to.y() < -16.0F || to.z() < -16.0F || to.x() > 32.0F || to.y() > 32.0F || to.z() > 32.0F) {
                throw new JsonParseException("'to' specifier exceeds the allowed boundaries: " + to);
            }
            return to;
        }

        private Vector3f getVector3f(JsonObject json, String member) {
            JsonArray array = GsonHelper.getAsJsonArray(json, member);
            if (array.size() != 3) {
                throw new JsonParseException("Expected 3 " + member + " values, found: " + array.size());
            }
            float[] values = new float[3];
            for (int i = 0; i < 3; i++) {
                values[i] = GsonHelper.convertToFloat(array.get(i), member + "[" + i + "]");
            }
            return new Vector3f(values[0], values[1], values[2]);
        }
    }
}
