package dev.calbero.compat.patch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

/** Applies add, replace and remove operations to a copy of a JSON object, checking each precondition. */
public final class JsonPatch {
    private JsonPatch() {
    }

    /**
     * The source is never modified. Operations apply in order to one copy, each seeing earlier
     * results, and any failure throws, so no partial result escapes.
     */
    public static JsonElement apply(JsonElement source, List<RepairCatalog.Operation> operations) {
        JsonElement result = source.deepCopy();
        for (RepairCatalog.Operation operation : operations) {
            if (operation.path().isEmpty()) {
                throw new IllegalArgumentException("Root replacement is not permitted");
            }

            // The root must be a JSON object, otherwise this throws.
            JsonObject parent = result.getAsJsonObject();
            for (int index = 0; index < operation.path().size() - 1; index++) {
                // Returns null when the member is absent and throws when it is not an object.
                parent = parent.getAsJsonObject(operation.path().get(index));
                if (parent == null) {
                    throw new IllegalArgumentException("Missing patch parent");
                }
            }

            String key = operation.path().getLast();
            if (operation.op().equals("add")) {
                if (parent.has(key)) {
                    throw new IllegalArgumentException("Patch addition would overwrite " + key);
                }
            } else if (!parent.has(key) || !Objects.equals(parent.get(key), operation.old())) {
                throw new IllegalArgumentException("Patch precondition mismatch: " + operation.path());
            }

            switch (operation.op()) {
                // The value is copied so the result never shares nodes with the catalog.
                case "add", "replace" -> parent.add(key, operation.value().deepCopy());
                case "remove" -> parent.remove(key);
                default -> throw new IllegalArgumentException("Unsupported patch operation " + operation.op());
            }
        }
        return result;
    }
}
