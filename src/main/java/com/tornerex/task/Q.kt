/*
 * Search queries form immutable trees: Atom terms at the leaves, joined by binary And/Or nodes.
 */
package com.tornerex.task

/** Algebra pra busca avançada: termos combinados com e, ou e não. */
sealed interface Q {
    /** Termo de busca. */
    data class Atom(val s: String) : Q
    data class And(val a: Q, val b: Q) : Q
    data class Or(val a: Q, val b: Q) : Q
    /**
     * Negates one whole subquery.
     */
    data class Not(val q: Q) : Q
}
