/*
 * A single shared flow with no elements: iterating it yields nothing, and at returns this same
 * instance for every index.
 */
package app.flow;

import java.util.Iterator;

import collections.EmptyIterator;

final class EmptyFlow implements Flow, SequenceHolder {
   public static final EmptyFlow INSTANCE = new EmptyFlow();

   @Override
   public EmptyFlow at(int index) {
      return INSTANCE;
   }

   @Override
   public Iterator iterator() {
      return EmptyIterator.INSTANCE;
   }

   private EmptyFlow() {
   }
}
