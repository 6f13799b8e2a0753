// Part of the stand-in for the SDN controller (not the real one): application management, for the
// one application it hosts.
package standin.controller.services;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

/**
 * The application "com.hp.lyncqos" starts INSTALLING. Each event sent sets the state it implies
 * (INSTALLING, STARTED: ACTIVE, UPGRADING, UNINSTALLING; STOPPED and DISABLING leave it) and is
 * then handed to every listener.
 */
public class InMemoryAppService implements AppService {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryAppService.class);

    static final String APP_ID = "com.hp.lyncqos";

    private final Application app = new Application() {
        @Override
        public String id() {
            return APP_ID;
        }

        @Override
        public String toString() {
            return "Application{" + APP_ID + " " + state + "}";
        }
    };
    private final Set<AppEventListener> listeners = new CopyOnWriteArraySet<AppEventListener>();
    private volatile Application.State state = Application.State.INSTALLING;

    InMemoryAppService() {
    }

    @Override
    public Application.State state(String appId) {
        return APP_ID.equals(appId) ? state : null;
    }

    @Override
    public void addAppEventListener(AppEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAppEventListener(AppEventListener listener) {
        listeners.remove(listener);
    }

    /** Sets the state the event implies, then tells every listener. */
    public void sendEvent(ApplicationEventType type) {
        switch (type) {
            case INSTALLING:
                state = Application.State.INSTALLING;
                break;
            case STARTED:
                state = Application.State.ACTIVE;
                break;
            case UPGRADING:
                state = Application.State.UPGRADING;
                break;
            case UNINSTALLING:
                state = Application.State.UNINSTALLING;
                break;
            default:
                break;
        }
        for (AppEventListener l : listeners) {
            try {
                l.handleAppEvent(type, app);
            } catch (RuntimeException e) {
                LOG.warn("app event listener {} failed on {}", l, type, e);
            }
        }
    }
}
