/*
 * This OSGi component receives batches of session messages and applies them on a thread pool,
 * keyed by session. process first checks that the application is active, takes the session id from
 * the first message's id, and submits the batch to an OrderedExecutor under that key.
 * processSession walks the batch: a start message creates the session or updates its ports, an end
 * message requires a prior start, and a quality update requires both start and end. A status map
 * of start/end/quality flags records progress, and its entry is deleted once all flags are set.
 * activate builds the pool and deactivate tears it down, and process refuses work while it is
 * absent.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.SessionService;
import com.hp.lyncqos.bl.util.OrderedExecutor;
import com.hp.lyncqos.model.SessionMessageStatus;
import com.hp.lyncqos.model.dto.EndSessionMessageDTO;
import com.hp.lyncqos.model.dto.QualityUpdateMessageDTO;
import com.hp.lyncqos.model.dto.SessionMessageDTO;
import com.hp.lyncqos.model.dto.SessionMessageType;
import com.hp.lyncqos.model.dto.StartSessionMessageDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.util.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(enabled = true)
@Service
public class SessionProcessor implements SessionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionProcessor.class);

    /**
     * Both references are dynamic, so they can be rebound at runtime. The unbind methods clear a
     * field only when the departing instance is the one currently held.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncSessionService lyncSessionService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;

    public static final String ACTIVATE = "Activating Session Processor";
    public static final String DEACTIVATE = "Deactivating Session Processor";
    public static final String SESSION_ID_EMPTY = "Can't process session since session id is empty";
    public static final String SESSION_RECEIVED = "Session received with id: [{}]";
    public static final String SESSION_PROCESSING_EXCEPTION = "Exception while processing session: [{}]";
    public static final String ADD_SESSIONID_TO_MAP = "Adding Session Id to ConcurrentHashMap: [{}]";
    public static final String REM_SESSIONID_FROM_MAP = "Removing Session Id from ConcurrentHashMap: [{}]";
    public static final String ERROR_IN_SESSION_CREATE = "Error while creating session: [{}]";
    public static final String INVALID_SESSION_MESSAGE = "Session message with invalid or unknown type";
    public static final String ERROR_ENDING_SESSION = "Error while ending session : [{}]";
    public static final String ERROR_SESSION_QUALITY_UPDATE = "Error in Quality update for session: [{}]";
    public static final String EXECUTOR_SVC_DOWN = "Executor Service is down";
    public static final String TASK_REJECTED = "Task [{}] is Rejected";
    public static final String APP_NOT_ACTIVE = "Aruba Optimizer App is not active, can't process session";

    private static final String THREAD_POOL_FACTORY_NAME = "SessionProcessor";
    private static final int CORE_THREAD_POOL_SIZE = 4;
    private static final int MAX_THREAD_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 180;   // seconds

    /**
     * Both fields are null before activate and after deactivate.
     */
    private ExecutorService executorService = null;
    private OrderedExecutor<String /* session Id */> orderExecutor = null;

    @Activate
    public void activate() {
        LOGGER.info(ACTIVATE);
        initExecutorServices();
    }

    @Deactivate
    public void deactivate() {
        LOGGER.info(DEACTIVATE);
        shutdownExecutorServices();
    }

    @Override
    public void process(final List<SessionMessageDTO> sessionMsgs) {
        if (appService.state("com.hp.lyncqos") != Application.State.ACTIVE) {
            LOGGER.warn(APP_NOT_ACTIVE);
            return;
        }

        // The key is the text before the first underscore: "abc_1" gives "abc", an id with no
        // underscore is used whole, and "_x" gives an empty prefix, which is rejected below. The
        // status map later uses each message's full id, so "abc_1" and "abc_2" share a key but
        // have separate status entries.
        final String sessionId = sessionMsgs.get(0).getId().split("_")[0];
        if (sessionId == null || sessionId.isEmpty()) {
            LOGGER.error(SESSION_ID_EMPTY);
            return;
        }
        LOGGER.info(SESSION_RECEIVED, sessionId);

        if (orderExecutor == null) {
            LOGGER.error(EXECUTOR_SVC_DOWN);
            return;
        }

        // Submit task for processing session
        orderExecutor.submit(sessionId, new Runnable() {
            @Override
            public void run() {
                try {
                    processSession(sessionMsgs);
                } catch (Exception e) {
                    LOGGER.error(SESSION_PROCESSING_EXCEPTION, sessionId);
                    LOGGER.error("Exception info: ", e);
                }
            }
        });
    }

    /**
     * Messages are handled strictly in list order, and a message that fails its status
     * precondition is dropped, not retried later.
     */
    private void processSession(final List<SessionMessageDTO> messages) throws Exception {
        for (SessionMessageDTO sessionMessage : messages) {
            if (sessionMessage.getMessageType() == SessionMessageType.START_SESSION) {
                StartSessionMessageDTO startMessage = (StartSessionMessageDTO) sessionMessage;
                String sessionId = startMessage.getId();

                // An existing status entry means this id was already started, so a repeated start
                // only updates ports instead of creating a second session.
                if (lyncSessionService.sessionsMapGet(sessionId) != null) {
                    lyncSessionService.updateSessionPorts(startMessage);
                }else {
                    try {
                        // The map entry is added before creation and removed if creation throws,
                        // so a later start for the same id takes the create path again.
                        lyncSessionService.sessionsMapAdd(sessionId);
                        LOGGER.info(ADD_SESSIONID_TO_MAP, sessionId);
                        lyncSessionService.createNewSession(startMessage);
                    } catch (Exception e) {
                        lyncSessionService.sessionsMapDelete(sessionId);
                        LOGGER.error(ERROR_IN_SESSION_CREATE, e.getMessage());
                    }
                }
            } else if (sessionMessage.getMessageType() == SessionMessageType.QUALITY_UPDATE) {
                QualityUpdateMessageDTO updateMessage = (QualityUpdateMessageDTO) sessionMessage;
                SessionMessageStatus status = lyncSessionService.sessionsMapGet(updateMessage.getId());
                // For example, a quality update that arrives before the end message is ignored,
                // because the end flag is still false. A second quality update is ignored because
                // the quality flag is already set.
                if (status != null && status.isStartReceived() && status.isEndReceived() && !status.isQuReceived()) {
                    try {
                        // The flag is set before updateQuality runs. If it throws, the catch
                        // writes back the flags read earlier so a later update can retry. Once all
                        // three flags are set, the entry is deleted.
                        lyncSessionService.sessionsMapUpdate(updateMessage.getId(), status.isStartReceived(), status.isEndReceived(), true);
                        lyncSessionService.updateQuality(updateMessage);
                        SessionMessageStatus sts = lyncSessionService.sessionsMapGet(updateMessage.getId());
                        if(sts != null && sts.allSet()) {
                            lyncSessionService.sessionsMapDelete(updateMessage.getId());
                        }
                    } catch (Exception e) {
                        lyncSessionService.sessionsMapUpdate(updateMessage.getId(), status.isStartReceived(), status.isEndReceived(), status.isQuReceived());
                        LOGGER.info(ERROR_SESSION_QUALITY_UPDATE, updateMessage.getId());
                    }
                }
            } else if (sessionMessage.getMessageType().equals(SessionMessageType.END_SESSION)) {
                EndSessionMessageDTO endSession = (EndSessionMessageDTO) sessionMessage;
                LOGGER.info(REM_SESSIONID_FROM_MAP, endSession.getId());
                SessionMessageStatus status = lyncSessionService.sessionsMapGet(endSession.getId());
                // A duplicate end, or an end without a recorded start, falls through this check
                // and does nothing.
                if (status != null && status.isStartReceived() && !status.isEndReceived()) {
                    try {
                        lyncSessionService.sessionsMapUpdate(endSession.getId(), status.isStartReceived(), true, status.isQuReceived());
                        lyncSessionService.endSession(endSession);
                        SessionMessageStatus sts = lyncSessionService.sessionsMapGet(endSession.getId());
                        if (sts != null && sts.allSet()) {
                            lyncSessionService.sessionsMapDelete(endSession.getId());
                        }
                    } catch (Exception e) {
                        // The flags are restored so a later end message for the same id can try
                        // again.
                        lyncSessionService.sessionsMapUpdate(endSession.getId(), status.isStartReceived(), status.isEndReceived(), status.isQuReceived());
                        LOGGER.info(ERROR_ENDING_SESSION, endSession.getId());
                        LOGGER.error("Exception : ", e);
                    }


                }
            } else {
                // An unknown type is logged and skipped, and the rest of the batch is still
                // processed.
                LOGGER.warn(INVALID_SESSION_MESSAGE);
            }
        }
    }

    /**
     * Nothing happens if a pool already exists. Threads get the SessionProcessor name prefix, and
     * the OrderedExecutor wraps this pool for per-key submission.
     */
    private void initExecutorServices() {
        if (executorService == null) {
            RejectedTaskHandler rejectedTaskHandler = new RejectedTaskHandler();
            executorService = new ThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    NamedThreadFactory.namedThreads(THREAD_POOL_FACTORY_NAME),
                    rejectedTaskHandler);
            orderExecutor = new OrderedExecutor<>(executorService);
        }
    }

    /**
     * A rejected task is only logged and is not retried, so its messages are lost.
     */
    private static class RejectedTaskHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable worker, ThreadPoolExecutor executor) {
            LOGGER.warn(TASK_REJECTED, worker.toString());
        }
    }

    /**
     * orderExecutor is cleared first so process stops accepting work before the pool goes down.
     * shutdownNow interrupts running tasks, and the queued tasks it returns are discarded.
     */
    private void shutdownExecutorServices() {
        orderExecutor = null;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        executorService = null;
    }

    public LyncSessionService getLyncSessionService() {
        return lyncSessionService;
    }

    public void setLyncSessionService(LyncSessionService lyncSessionService) {
        this.lyncSessionService = lyncSessionService;
    }

    protected void setAppService(final AppService appService) {
        this.appService = appService;
    }

    protected void bindLyncSessionService(LyncSessionService lyncSessionService) {
        this.lyncSessionService = lyncSessionService;
    }

    /**
     * Comparing by identity means that unbinding an old instance after a new one was bound leaves
     * the new one in place.
     */
    protected void unbindLyncSessionService(LyncSessionService service) {
        if (lyncSessionService == service) {
            lyncSessionService = null;
        }
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (appService == service) {
            appService = null;
        }
    }
}
