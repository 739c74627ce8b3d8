// Stand-in for JEI's IIngredientTypeWithSubtypes: an ingredient kind (items, fluids) whose stacks have a base.
package mezz.jei.api.ingredients;

public interface IIngredientTypeWithSubtypes<B, I> {
    String getUid();

    B getBase(I ingredient);
}
