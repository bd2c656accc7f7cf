// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.core;

import play.api.mvc.Handler;
import play.api.mvc.RequestHeader;

import scala.Function0;
import scala.Option;

public class Router {
    /** Where a route's handler comes from; ActionTraceAspect reads its six values. */
    public static class HandlerDef {
        public final String controller, method, verb, comments, path;
        public final Class<?>[] parameterTypes;

        public HandlerDef(String controller, String method, Class<?>[] parameterTypes, String verb, String comments, String path) {
            this.controller = controller;
            this.method = method;
            this.parameterTypes = parameterTypes;
            this.verb = verb;
            this.comments = comments;
            this.path = path;
        }
    }

    /** An application's routes: the handler for a request, if any. */
    public abstract static class Routes {
        public abstract Option<Handler> routes(RequestHeader request);

        public Handler invokeHandler(Function0<Handler> call, HandlerDef handlerDef) {
            // This stub ignores handlerDef and just runs the call, while Play passes both to a
            // HandlerInvoker that builds the handler.
            return call.apply();
        }
    }
}
