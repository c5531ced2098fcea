// Stand-in for Minecraft's item stack, saved as {id, count} like the game's 1.21 format.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(new Item(ResourceLocation.withDefaultNamespace("air")), 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        // An air stack with a positive count is not empty here, while the game also treats any air
        // stack as empty.
        return this == EMPTY || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.getId().toString());
        tag.putInt("count", count);
        return tag;
    }

    /** Empty when the tag names no registered item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING)) {
            return Optional.empty();
        }
        // Only id and count are read here; the game also decodes the stack's components.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(compound.getString("id")));
        if (item == null) {
            System.out.println("Tried to load invalid item: " + compound.getString("id"));
            return Optional.empty();
        }
        int count = compound.contains("count", Tag.TAG_ANY_NUMERIC) ? compound.getInt("count") : 1;
        return Optional.of(new ItemStack(item, count));
    }

    @Override
    public String toString() {
        return item.getId() + " x" + count;
    }
}
