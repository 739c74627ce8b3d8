// Stand-in for JEI's IIngredientAliasRegistration: extra search words for an ingredient.
package mezz.jei.api.registration;

import net.minecraft.world.level.ItemLike;

public interface IIngredientAliasRegistration {
    void addAlias(ItemLike item, String alias);
}
