// Stand-in for Guava's ImmutableList (its one-element factory), under the obfuscated name
// BillingManager uses: x_2.C(element).
package com.google.common.collect;

import java.util.AbstractList;

public final class x_2<E> extends AbstractList<E>
{
    private final Object[] elements;

    private x_2(Object[] elements)
    {
        this.elements = elements;
    }

    /** An immutable list holding just the element. */
    public static <E> x_2<E> C(E element)
    {
        if (element == null)
            throw new NullPointerException("element");
        return new x_2<>(new Object[] { element });
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index)
    {
        return (E) elements[index];
    }

    @Override
    public int size()
    {
        return elements.length;
    }
}
