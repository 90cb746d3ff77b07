// Stand-in for the Bukkit API: the item meta behind ItemStack (plain, shulker box and bundle kinds).
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;

/** Every kind is Damageable, as on a real server; equality covers every field, deep. */
public class StandInItemMeta implements Damageable, Cloneable, Serializable {

    private String displayName;
    private ArrayList<String> lore;
    private Integer customModelData;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private int damage;

    private StandInItemMeta() {
    }

    /** An empty meta of the kind the type carries; null for air. */
    public static StandInItemMeta forType(Material type) {
        if (type.isAir()) return null;
        if (type.name().endsWith("SHULKER_BOX")) return new Shulker();
        return type == Material.BUNDLE ? new Bundle() : new StandInItemMeta();
    }

    /** This meta for another type: the same kind is copied whole, else only the common fields. */
    public StandInItemMeta convert(Material type) {
        StandInItemMeta target = forType(type);
        if (target == null) return null;
        if (target.getClass() == getClass()) return clone();
        StandInItemMeta copy = clone();
        target.displayName = copy.displayName;
        target.lore = copy.lore;
        target.customModelData = copy.customModelData;
        target.enchants = copy.enchants;
        target.flags = copy.flags;
        target.damage = copy.damage;
        return target;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        // With no data set this stub gives 0, unlike Bukkit, which throws IllegalStateException
        // and expects hasCustomModelData to be checked first.
        return customModelData == null ? 0 : customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    @Override
    public void addItemFlags(ItemFlag... added) {
        Collections.addAll(flags, added);
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            if (lore != null) copy.lore = new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    List<Object> state() {
        return new ArrayList<>(Arrays.asList(displayName, lore, customModelData, enchants, flags, damage));
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && state().equals(((StandInItemMeta) other).state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    @Override
    public String toString() {
        return state().toString();
    }

    /** Shulker box meta; the block state is kept as a copy. */
    public static final class Shulker extends StandInItemMeta implements BlockStateMeta {

        private Box box;

        @Override
        public boolean hasBlockState() {
            return box != null;
        }

        @Override
        public BlockState getBlockState() {
            return box == null ? new Box() : box.copy();
        }

        @Override
        public void setBlockState(BlockState state) {
            if (!(state instanceof Box given)) throw new IllegalArgumentException("Not a shulker box state: " + state);
            box = given.copy();
        }

        @Override
        public Shulker clone() {
            Shulker copy = (Shulker) super.clone();
            if (box != null) copy.box = box.copy();
            return copy;
        }

        @Override
        List<Object> state() {
            List<Object> state = super.state();
            state.add(box);
            return state;
        }
    }

    /** Bundle meta; the stacks inside are kept as copies. */
    public static final class Bundle extends StandInItemMeta implements BundleMeta {

        private ArrayList<ItemStack> items = new ArrayList<>();

        @Override
        public boolean hasItems() {
            return !items.isEmpty();
        }

        @Override
        public List<ItemStack> getItems() {
            return items.stream().map(ItemStack::clone).toList();
        }

        @Override
        public void setItems(List<ItemStack> given) {
            items.clear();
            if (given != null) given.forEach(this::addItem);
        }

        @Override
        public void addItem(ItemStack item) {
            // Any stack is stored here, air included, and null fails with NullPointerException,
            // unlike Bukkit, which rejects a null or air stack with IllegalArgumentException.
            items.add(item.clone());
        }

        @Override
        public Bundle clone() {
            Bundle copy = (Bundle) super.clone();
            copy.items = new ArrayList<>(getItems());
            return copy;
        }

        @Override
        List<Object> state() {
            List<Object> state = super.state();
            state.add(items);
            return state;
        }
    }

    /** A shulker box's block state: 27 slots. */
    public static final class Box implements ShulkerBox, Serializable {

        private final StandInInventory inventory = new StandInInventory(null, 27, "Shulker Box");

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        Box copy() {
            Box copy = new Box();
            // setContents stores copies of the stacks.
            copy.inventory.setContents(inventory.getContents());
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Box that && Arrays.equals(inventory.getContents(), that.inventory.getContents());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(inventory.getContents());
        }

        @Override
        public String toString() {
            return Arrays.toString(inventory.getContents());
        }
    }
}
