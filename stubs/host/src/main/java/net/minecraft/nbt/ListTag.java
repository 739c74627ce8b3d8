// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an NBT list (type id 9) whose elements all share one tag type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    /** Tag id of the elements; TAG_END while the list has never held anything. */
    private byte elementType = TAG_END;

    public ListTag() {
    }

    /** Id of the element type, TAG_END for a list that is still untyped. */
    byte getElementType() { return elementType; }

    /** Locks the element type on the first element; a different type is refused. */
    private void checkType(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("END tags cannot be list elements");
        if (elementType == TAG_END) {
            elementType = tag.getId();
        } else if (elementType != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId()
                    + " to list of type " + elementType);
        }
    }

    @Override
    public Tag get(int index) { return items.get(index); }

    @Override
    public int size() { return items.size(); }

    @Override
    public void add(int index, Tag tag) {
        if (items.isEmpty()) elementType = TAG_END;
        checkType(tag);
        items.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (items.size() == 1) elementType = TAG_END;
        Tag old = items.get(index);
        try {
            checkType(tag);
        } catch (UnsupportedOperationException e) {
            elementType = old.getId();
            throw e;
        }
        return items.set(index, tag);
    }

    @Override
    public Tag remove(int index) { return items.remove(index); }

    /** The compound at index, or a new empty compound when out of range or not a compound. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag compound) return compound;
        return new CompoundTag();
    }

    /** The string at index, or "" when out of range or not a string. */
    public String getString(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof StringTag string) {
            return string.getAsString();
        }
        return "";
    }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        copy.elementType = elementType;
        for (Tag tag : items) copy.items.add(tag.copy());
        return copy;
    }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public int sizeInBytes() {
        int size = 37 + 4 * items.size();
        for (Tag tag : items) size += tag.sizeInBytes();
        return size;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) out.append(i == 0 ? "" : ",").append(items.get(i));
        return out.append(']').toString();
    }
}
