// Part of the stand-in for the SDN controller (not the real one): distributed coordination for a
// team of one: maps with entry listeners, publish/subscribe and the cluster.
package standin.controller.services;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hp.api.Distributable;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.Namespace;
import com.hp.util.dcord.Node;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Subscriber;
import com.hp.util.serializer.Serializer;

/**
 * Maps hold their values as given (nothing is serialised); their listeners hear of every change,
 * in the writer's thread, with this controller as the source. Published messages go to the
 * subscribers of the message's class, in publishing order, on a thread of their own.
 */
public class InMemoryCoordinationService implements CoordinationService {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryCoordinationService.class);

    private final Map<Namespace, Dmap<?, ?>> maps = new ConcurrentHashMap<Namespace, Dmap<?, ?>>();
    private final Map<Class<?>, Serializer<?>> serializers = new ConcurrentHashMap<Class<?>, Serializer<?>>();
    private final InMemoryClusterService cluster;
    private final PubSub pubSub = new PubSub();

    InMemoryCoordinationService(InMemoryClusterService cluster) {
        this.cluster = cluster;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> DistributedMap<K, V> getMap(Namespace namespace) {
        // Each namespace's map lives only in this process and is never shared with team peers,
        // unlike the controller's distributed maps, which the members of a team share.
        return (DistributedMap<K, V>) maps.computeIfAbsent(namespace, n -> new Dmap<K, V>(cluster.local));
    }

    @Override
    public <D extends Distributable> void registerSerializer(Serializer<D> serializer, Class<D> type) {
        // The serializer is only stored, because the maps and the publish/subscribe service here
        // keep and hand over values as given instead of serializing them for the team.
        serializers.put(type, serializer);
    }

    @Override
    public <D extends Distributable> void unregisterSerializer(Class<D> type) {
        serializers.remove(type);
    }

    @Override
    public PublishSubscribeService getPublishSubscribeService() {
        return pubSub;
    }

    @Override
    public ClusterService getClusterService() {
        return cluster;
    }

    /** A map whose changes its listeners hear of. Its views cannot change it. */
    static final class Dmap<K, V> implements DistributedMap<K, V> {
        private final Map<K, V> map = new ConcurrentHashMap<K, V>();
        private final List<EntryListener<K, V>> listeners = new CopyOnWriteArrayList<EntryListener<K, V>>();
        private final Node source;

        Dmap(Node source) {
            this.source = source;
        }

        @Override
        public void register(EntryListener<K, V> listener) {
            listeners.add(listener);
        }

        @Override
        public void unregister(EntryListener<K, V> listener) {
            listeners.remove(listener);
        }

        @Override
        public V put(K key, V value) {
            V old = map.put(key, value);
            EntryEvent<K, V> event = new EntryEvent<K, V>(source, key, value, old);
            for (EntryListener<K, V> l : listeners) {
                try {
                    if (old == null)
                        l.added(event);
                    else
                        l.updated(event);
                } catch (RuntimeException e) {
                    LOG.warn("entry listener {} failed", l, e);
                }
            }
            return old;
        }

        @Override
        @SuppressWarnings("unchecked")
        public V remove(Object key) {
            V old = map.remove(key);
            if (old != null) {
                EntryEvent<K, V> event = new EntryEvent<K, V>(source, (K) key, null, old);
                for (EntryListener<K, V> l : listeners) {
                    try {
                        l.removed(event);
                    } catch (RuntimeException e) {
                        LOG.warn("entry listener {} failed", l, e);
                    }
                }
            }
            return old;
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> m) {
            for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
                put(e.getKey(), e.getValue());
        }

        @Override
        public void clear() {
            for (K key : map.keySet())
                remove(key);
        }

        @Override
        public V get(Object key) {
            return map.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return map.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return map.containsValue(value);
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public Set<K> keySet() {
            return Collections.unmodifiableSet(map.keySet());
        }

        @Override
        public Collection<V> values() {
            return Collections.unmodifiableCollection(map.values());
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            return Collections.unmodifiableSet(map.entrySet());
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }

    private final class PubSub implements PublishSubscribeService {
        private final Map<Subscriber<?>, Class<?>> subscribers = new ConcurrentHashMap<Subscriber<?>, Class<?>>();
        private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "standin-pubsub");
            t.setDaemon(true);
            return t;
        });

        @Override
        public <M> void subscribe(Subscriber<M> subscriber, Class<M> type) {
            subscribers.put(subscriber, type);
        }

        @Override
        public <M> void unsubscribe(Subscriber<M> subscriber) {
            subscribers.remove(subscriber);
        }

        @Override
        public <M> void publish(M message) {
            // Delivery reaches only subscribers in this process, and every event names this
            // controller as its source, whereas the real service distributes published messages
            // across the team.
            delivery.execute(() -> {
                for (Map.Entry<Subscriber<?>, Class<?>> s : subscribers.entrySet())
                    if (s.getValue().isInstance(message))
                        deliver(s.getKey(), message);
            });
        }

        @SuppressWarnings("unchecked")
        private <M> void deliver(Subscriber<M> subscriber, Object message) {
            try {
                subscriber.onMessage(new MessageEvent<M>((M) message, cluster.local));
            } catch (RuntimeException e) {
                LOG.warn("subscriber {} failed", subscriber, e);
            }
        }
    }
}
