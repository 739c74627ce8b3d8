/*
 * Applies a checked list of add, replace and remove operations to a copy of a Gson JSON tree. Each
 * path names object keys or array indexes down to a parent, and each operation must find the tree
 * in the state it expects. Otherwise it throws IllegalArgumentException, which callers treat as a
 * failed patch.
 */
package dev.calbero.compat.patch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Objects;

public final class JsonPatch {
    private JsonPatch() {
    }

    public static JsonElement apply(JsonElement source, List<RepairCatalog.Operation> operations) {
        // The input tree is never changed; operations run in order, each on the result of the ones
        // before it.
        var result = source.deepCopy();
        for (var operation : operations) {
            if (operation.path().isEmpty()) throw new IllegalArgumentException("Root replacement is not permitted");
            JsonElement parent = result;
            for (int index = 0; index < operation.path().size() - 1; index++) {
                parent = child(parent, operation.path().get(index));
            }
            var key = operation.path().getLast();
            var current = childOrNull(parent, key);
            // add needs the slot to be empty, and every other op needs the current value to equal
            // old in structure. For an array of size 3, add at 3 appends, while add at 1 finds an
            // element and throws, so add can only append to arrays.
            if (operation.op().equals("add")) {
                if (current != null) throw new IllegalArgumentException("Patch addition would overwrite " + key);
            } else if (current == null || !Objects.equals(current, operation.old())) {
                throw new IllegalArgumentException("Patch precondition mismatch: " + operation.path());
            }
            switch (operation.op()) {
                // The value is deep-copied so that applying the same operation again never shares
                // nodes between trees.
                case "add", "replace" -> set(parent, key, operation.value().deepCopy(), operation.op().equals("add"));
                case "remove" -> remove(parent, key);
                default -> throw new IllegalArgumentException("Unsupported patch operation " + operation.op());
            }
        }
        return result;
    }

    private static JsonElement child(JsonElement parent, String key) {
        var result = childOrNull(parent, key);
        if (result == null) throw new IllegalArgumentException("Missing patch parent " + key);
        return result;
    }

    private static JsonElement childOrNull(JsonElement parent, String key) {
        if (parent.isJsonObject()) return parent.getAsJsonObject().get(key);
        if (parent.isJsonArray()) {
            // The index one past the end has no element yet, so appends see it as absent
            int index = arrayIndex(key, parent.getAsJsonArray().size(), true);
            return index == parent.getAsJsonArray().size() ? null : parent.getAsJsonArray().get(index);
        }
        throw new IllegalArgumentException("Patch path enters a scalar at " + key);
    }

    private static void set(JsonElement parent, String key, JsonElement value, boolean add) {
        if (parent.isJsonObject()) {
            parent.getAsJsonObject().add(key, value);
            return;
        }
        var array = parent.getAsJsonArray();
        int index = arrayIndex(key, array.size(), add);
        if (add && index == array.size()) array.add(value);
        else array.set(index, value);
    }

    private static void remove(JsonElement parent, String key) {
        if (parent.isJsonObject()) {
            parent.getAsJsonObject().remove(key);
            return;
        }
        var array = parent.getAsJsonArray();
        array.remove(arrayIndex(key, array.size(), false));
    }

    /**
     * Only a plain decimal index is accepted; for size 3 the range is 0 to 2, or 0 to 3 when
     * allowEnd is set. Negative, too large or non-numeric keys all end as
     * IllegalArgumentException.
     */
    private static int arrayIndex(String key, int size, boolean allowEnd) {
        try {
            int index = Integer.parseInt(key);
            if (index < 0 || index > size || (!allowEnd && index == size)) throw new NumberFormatException();
            return index;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid JSON array index " + key, exception);
        }
    }
}
