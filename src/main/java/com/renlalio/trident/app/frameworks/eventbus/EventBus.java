/*
 * Wraps the RxEventBus singleton behind a lazily created singleton of its own, forwarding
 * registration, sending and unregistering to it. Reads of the receiver map lock on the RxEventBus
 * instance, the same lock its synchronized methods hold. A second, static path keeps named
 * EventFlow channels in a concurrent map, each built on first use with GlobalScope, and lets
 * callers send to a channel or get a flow from it.
 */
package com.renlalio.trident.app.frameworks.eventbus;

import io.reactivex.functions.Consumer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.flow.Flow;

public class EventBus {

    /**
     * Volatile so that a thread passing the unlocked null check sees a fully built instance.
     */
    private static volatile EventBus instance;
    private final RxEventBus eventBus = RxEventBus.getInstance();

    private EventBus() {
    }

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                // Checked again under the lock so that two threads racing past the first check
                // create only one bus.
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }


    public synchronized void clearAll(){
        this.eventBus.clearAll();
    }

    public RxEventBus getEventBus(){
        return eventBus;
    }

    public boolean isReceiverEventRegistered(String receiverId, Class clazz){
        // The receiver's inner map is keyed by the event's simple class name, so the count is 0 or
        // 1, and this is true only when it is 1.
        return eventBus.isReceiverEventRegistered(receiverId, clazz) > 0;
    }

    public boolean isReceiverRegistered(String receiverId){
        // True while the receiver holds any entry; unRegister drops the key once its last event
        // entry is gone. Read under the lock that RxEventBus's writers hold.
        synchronized (eventBus) {
            return eventBus.getDisposableMap().containsKey(receiverId);
        }
    }

    public boolean isRegisteredEvent(Object object){
        synchronized (eventBus) {
            return eventBus.getDisposableMap().containsKey(object);
        }
    }

    public synchronized void listAllRegisteredListeners(){
        RxEventBus.listAllRegisteredListeners();
    }

    public synchronized void registerEvent(String receiverId, Class clazz, boolean runOnUiThread, Consumer consumer){
        eventBus.register(receiverId, clazz, runOnUiThread, consumer);
    }

    public void sendEvent(Object object){
        eventBus.send(object);
    }

    public int getCount(){
        synchronized (eventBus) {
            // Counts receiver ids, not their individual event subscriptions.
            return eventBus.getDisposableMap().keySet().size();
        }
    }

    public synchronized void unRegisterEvent(String receiverId, Class clazz){
        eventBus.unRegister(receiverId, clazz);
    }

    public synchronized void unRegisterReceiver(String receiverId){
        eventBus.unRegister(receiverId);
    }

    /** The static bus's channels, one EventFlow each, made on first use. */
    private static final Map<String, EventFlow> sChannels = new ConcurrentHashMap<>();

    private static EventFlow channel(String name) {
        // computeIfAbsent creates at most one EventFlow per name, even when threads ask for a new
        // name at the same time.
        return sChannels.computeIfAbsent(name, n -> new EventFlow(GlobalScope.INSTANCE));
    }

    /**
     * The events of class eventName sent on channel from now on, for receiverId to collect in
     * scope.
     */
    public static Flow<Object> registerEvent(String channel, String eventName, String receiverId, CoroutineScope scope) {
        return EventFlowKt.named(channel(channel), eventName);
    }

    public static void sendEvent(String channel, Object event) {
        // Goes through channel, so sending on a name that nobody has used yet creates that
        // channel.
        channel(channel).send(event);
    }
}
