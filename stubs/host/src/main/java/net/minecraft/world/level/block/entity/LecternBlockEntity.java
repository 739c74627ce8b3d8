// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: the book on a lectern
// and the open page, saved as "Book" and "Page". Not a Container, as in Minecraft.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps a lectern's book and open page and saves them. Unlike Minecraft, which keeps the page
 * between zero and the book's last page, this stub keeps it only at or above zero in setPage, and
 * not at all when loading.
 */
public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;
    private int page;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    public ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }

    public void setBook(ItemStack stack) {
        book = stack == null ? ItemStack.EMPTY : stack;
        page = 0;
        setChanged();
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = Math.max(0, page);
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        book = tag.contains("Book", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(tag.getCompound("Book")) : ItemStack.EMPTY;
        page = tag.getInt("Page");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!book.isEmpty()) {
            tag.put("Book", book.save(new CompoundTag()));
            tag.putInt("Page", page);
        }
    }
}
