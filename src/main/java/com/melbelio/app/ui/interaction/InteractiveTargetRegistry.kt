/*
 * Keeps interactive targets keyed by id in insertion order, with every method locking the
 * instance; snapshot hands out a copied list.
 */
package com.melbelio.app.ui.interaction

internal class InteractiveTargetRegistry(
    initialTargets: List<InteractiveTarget> = emptyList(),
) {
    private val targetsById = LinkedHashMap<String, InteractiveTarget>()

    init {
        replaceAll(initialTargets)
    }

    @Synchronized
    fun register(target: InteractiveTarget) {
        // Reusing an id replaces the target but keeps its original position in the order.
        targetsById[target.id] = target
    }

    @Synchronized
    fun unregister(targetId: String) {
        targetsById.remove(targetId)
    }

    @Synchronized
    fun replaceAll(targets: List<InteractiveTarget>) {
        targetsById.clear()
        targets.forEach { target ->
            targetsById[target.id] = target
        }
    }

    @Synchronized
    fun snapshot(): List<InteractiveTarget> = targetsById.values.toList()
}
