/*
 * Base class for collectors that receive a flow's elements through emitAll and emit.
 */
package app.flow;

import java.util.Iterator;

import core.Unit;
import coroutines.Continuation;
import intrinsics.SuspendMarkers;

public abstract class FlowCollector {
   public abstract Object emitAll(Iterator iterator, Continuation continuation);

   public abstract Object emit(Object value, Continuation continuation);

   // Passes the suspension marker through when emitting suspended
   public final Object collect(Flow flow, Continuation continuation) {
      Object result = this.emitAll(flow.iterator(), continuation);
      // Any result from emitAll other than the suspension marker is replaced by Unit.INSTANCE.
      return result == SuspendMarkers.suspended() ? result : Unit.INSTANCE;
   }
}
