// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api;

import static play.core.Functions.successful;

import play.api.mvc.Handler;
import play.api.mvc.RequestHeader;
import play.api.mvc.SimpleResult;
import play.core.Router;

import scala.Option;
import scala.concurrent.Future;

/** An application's routes and its answers when a request goes wrong. */
public class GlobalSettings {
    private final Router.Routes routes;

    public GlobalSettings(Router.Routes routes) {
        this.routes = routes;
    }

    public Option<Handler> onRouteRequest(RequestHeader request) {
        return routes.routes(request);
    }

    /**
     * Play renders an HTML error page for this, while this stub answers 500 with only the
     * exception's message as plain text.
     */
    public Future onError(RequestHeader request, Throwable ex) {
        return successful(new SimpleResult(500, false, "Execution exception: " + ex.getMessage()));
    }

    public Future onHandlerNotFound(RequestHeader request) {
        return successful(new SimpleResult(404, false, "Action not found: " + request));
    }

    public Future onBadRequest(RequestHeader request, String error) {
        return successful(new SimpleResult(400, false, "Bad request: " + error));
    }
}
