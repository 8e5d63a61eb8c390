/*
 * Static entry point for flow operations. Each method forwards its arguments unchanged to
 * IteratorSources, FlowBuilders or FlowUtils and returns whatever that class returns, adding no
 * logic of its own. Builder methods go to the first two classes, and the query and transform
 * methods go to FlowUtils.
 */
package app.flow;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import app.function.Function0;
import app.function.Function1;
import app.function.Function2;

public abstract class FlowsKt extends FlowUtils {
   public static Iterator iterator(Function2 block) {
      return IteratorSources.iterator(block);
   }

   public static Flow flow(Function2 block) {
      return IteratorSources.flow(block);
   }

   public static Flow fromIterator(Iterator iterator) {
      return FlowBuilders.fromIterator(iterator);
   }

   public static Flow empty() {
      return FlowBuilders.empty();
   }

   public static Flow defer(Function0 func) {
      return FlowBuilders.defer(func);
   }

   public static Flow unfold(Object initial, Function1 operation) {
      return FlowBuilders.unfold(initial, operation);
   }

   /**
    * Calling this with no arguments passes an empty array, and FlowBuilders decides the result.
    */
   public static Flow flowOf(Object... elements) {
      return FlowBuilders.flowOf(elements);
   }

   public static Iterable asIterable(Flow flow) {
      return FlowUtils.asIterable(flow);
   }

   public static boolean contains(Flow flow, Object element) {
      return FlowUtils.contains(flow, element);
   }

   public static int count(Flow flow) {
      return FlowUtils.count(flow);
   }

   public static Object first(Flow flow) {
      return FlowUtils.first(flow);
   }

   /**
    * Callers must handle the IOException that this signature declares. All nine parameters,
    * including defaultMask and marker, are passed straight through, and no defaults are applied
    * here.
    */
   public static String joinToString(Flow flow, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaultMask, Object marker) throws IOException {
      return FlowUtils.joinToString(flow, separator, prefix, postfix, limit, truncated, transform, defaultMask, marker);
   }

   public static Flow filter(Flow flow, Function1 predicate) {
      return FlowUtils.filter(flow, predicate);
   }

   public static Flow map(Flow flow, Function1 operation) {
      return FlowUtils.map(flow, operation);
   }

   /**
    * count is forwarded without any checks, so FlowUtils.take decides how zero or negative values
    * behave.
    */
   public static Flow take(Flow flow, int count) {
      return FlowUtils.take(flow, count);
   }

   /**
    * The List returned is the one built by FlowUtils.toList.
    */
   public static List toList(Flow flow) {
      return FlowUtils.toList(flow);
   }
}
