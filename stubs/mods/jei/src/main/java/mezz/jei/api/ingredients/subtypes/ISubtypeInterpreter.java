// Stand-in for JEI's ISubtypeInterpreter: tells apart stacks of one base ingredient (e.g. potion fluids).
package mezz.jei.api.ingredients.subtypes;

@FunctionalInterface
public interface ISubtypeInterpreter<T> {
    String getSubtypeData(T ingredient);
}
