package com.renlalio.trident.app.frameworks.eventbus;

import com.renlalio.trident.app.frameworks.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implements a RxJava EventBus implementation. This class allows clients to register
 * EventBus messages using the Rx EventBus implementation. Clients can send message and
 * withdraw so that they are no longer listening to the EventBus messages.
 */
public class RxEventBus {

    private static final String TAG = RxEventBus.class.getName();
    private static volatile RxEventBus instance;

    /**
     * Static, so shared by every caller. Subjects are keyed by the event class simple name, so
     * same-named classes in different packages share one subject.
     */
    private static final Map<String, PublishSubject<Object>> sSubjectMap = new HashMap<>();
    /**
     * Maps receiverId to a map of event simple name to handle. There is at most one handle per
     * receiver and event.
     */
    private static final Map<String, HashMap<String, Disposable>> sSubjectDisposableMap = new HashMap<>();

    private RxEventBus() {
    }

    /**
     * a function to find all duplicate values in given list
     */
    private static synchronized <T> Set<T> findDuplicates(List<T> list) {
        // Set used to identify duplicate elements
        Set<T> set = new HashSet<>();
        // if add returns false, the element is already in the set, so it is a duplicate
        return list.stream()
                .filter(n -> !set.add(n))
                .collect(Collectors.toSet());
    }

    public static RxEventBus getInstance() {
        if (instance == null) {
            synchronized (RxEventBus.class) {
                if (instance == null) {
                    instance = new RxEventBus();
                }
            }
        }
        return instance;
    }

    /**
     * Creates and stores an empty entry on first use. Called from register while the instance lock
     * is held.
     */
    static HashMap<String, Disposable> getReceiver(String receiverId){
        HashMap<String, Disposable> receiver = sSubjectDisposableMap.get(receiverId);
        if (receiver == null) {
            receiver = new HashMap<>();
            sSubjectDisposableMap.put(receiverId, receiver);
        }
        return receiver;
    }

    /**
     * A created subject is kept until clearAll, under the same simple-name key that send and
     * hasObservers look up.
     */
    static PublishSubject<Object> getSubject(String className) {
        PublishSubject<Object> subject = sSubjectMap.get(className);
        if (subject == null) {
            subject = PublishSubject.create();
            subject.subscribeOn(AndroidSchedulers.mainThread());
            sSubjectMap.put(className, subject);
        }
        return subject;
    }

    /**
     * Outer and inner keys are each unique, so a duplicate needs ids containing spaces: "a b"+"c"
     * and "a"+"b c" both give "a b c".
     */
    public static synchronized void listAllRegisteredListeners(){
        // check for duplicate listeners in the map
        List<String> listeners = new ArrayList<>();
        if (sSubjectDisposableMap != null && !sSubjectDisposableMap.isEmpty()){
            Set<String> keySet1 = sSubjectDisposableMap.keySet();
            for (String key1 : keySet1) {
                HashMap<String, Disposable> entryValue = sSubjectDisposableMap.get(key1);
                if (entryValue != null) {
                    Set<String> keySet2 = entryValue.keySet();
                    for (String key2 : keySet2) {
                        listeners.add(key1 + " " + key2);
                    }
                }
            }
        }
        Set<String> duplicates = findDuplicates(listeners);
        if (duplicates.size() > 0) {
            String msg = "listAllRegisteredListeners end ERROR duplicates found:\n" + duplicates;
        }
    }

    /**
     * Empties both maps after handling every stored subject and handle. Later register calls then
     * build fresh subjects.
     */
    public synchronized void clearAll() {
        sSubjectMap.forEach((key, subject) -> {
            subject.subscribe(subscription -> ((Disposable) subscription).dispose()).dispose();
        });
        sSubjectMap.clear();

        sSubjectDisposableMap.forEach((key, receiver) -> {
            receiver.forEach((s, f) -> f.dispose());
            receiver.clear();
        });
        sSubjectDisposableMap.clear();
    }

    /**
     * Returns the live map, not a copy, so callers hold this instance's lock to read it.
     */
    public Map<String, HashMap<String, Disposable>> getDisposableMap(){
        return sSubjectDisposableMap;
    }

    public Map<String, PublishSubject<Object>> getSubjectMap(){
        return sSubjectMap;
    }

    /**
     * Checks only the exact class's simple name, while send also walks the superclasses.
     */
    public synchronized boolean hasObservers(Object object) {
        PublishSubject<Object> subject = sSubjectMap.get(object.getClass().getSimpleName());
        if (subject == null) {
            return false;
        }
        return subject.hasObservers();
    }

    /**
     * Call this method to check if receiverId is registered or not for this Event.
     * Call benefit is verifies registration before calling unRegister()
     *
     * @param receiverId Object registering for Event changes
     * @param eventClazz Event class
     * @return number of registrations of receiverId for this Event, 0 if not registered
     */
    public synchronized int isReceiverEventRegistered(String receiverId, Class eventClazz) {

        // Keys in a HashMap are unique, so this count is only ever 0 or 1.
        int found = 0;
        if (sSubjectDisposableMap != null && sSubjectDisposableMap.containsKey(receiverId)) {
            HashMap<String, Disposable> subjectDisposable = sSubjectDisposableMap.get(receiverId);
            if (subjectDisposable != null) {
                for (Map.Entry<String, Disposable> entry : subjectDisposable.entrySet()) {
                    if (entry.getKey().equals(eventClazz.getSimpleName())) {
                        found++;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Register receivers listeners to the EventBus.
     *
     * @param receiverId, Id of the receiver component
     * @param eventClazz  Event on which receiver wants to listen
     * @param onUiThread  true to deliver the event on the UI main thread
     * @param consumer    the consumer to send the event.
     */
    public synchronized void register(String receiverId, Class eventClazz, boolean onUiThread,
                                      Consumer consumer) {
        // VERIFY NOT EXISTING
        int count = isReceiverEventRegistered(receiverId, eventClazz);
        // An existing entry goes through unRegister first, so put below never just overwrites a
        // handle that is still stored.
        if (count > 0) {
            unRegister(receiverId, eventClazz);
        }

        PublishSubject<Object> subject = getSubject(eventClazz.getSimpleName()); // GET/CREATE SUBJECT
        HashMap<String, Disposable> receiver = getReceiver(receiverId); // GET/ADD RECEIVER PER SUBSCRIBE
        Disposable disposable;
        if (onUiThread){  // consumer run on UI main thread
            disposable = subject.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(consumer, e -> Logger.error(TAG, "Register Error: " + e.getMessage()));
        }
        else { // consumer run on a background scheduler
            disposable = subject.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.newThread())
                    .subscribe(consumer, e -> Logger.error(TAG, "Register Error: " + e.getMessage()));
        }
        // Keyed by simple name, matching the lookups in isReceiverEventRegistered and unRegister.
        receiver.put(eventClazz.getSimpleName(), disposable);
    }
    /**
     * Send broadcast of this object
     *
     * @param object - e.g. ACEvent
     */
    public synchronized void send(Object object) {
        // Walks the class chain up to Object, so subjects registered under any superclass name are
        // offered the object as well. A consumer registered at several levels is reached once per
        // level.
        Class superClass = object.getClass();
        while (superClass != null) {
            PublishSubject<Object> subject = sSubjectMap.get(superClass.getSimpleName());

            if (subject != null && subject.hasObservers()) {
                subject.onNext(object);
            }

            superClass = superClass.getSuperclass();
        }
    }
    /**
     * Unregister componentId from the bus so that it does not receive certain events.
     *
     * @param receiverId Object who want to unregister itself
     */
    public synchronized void unRegister(String receiverId) {

        // Removes every event entry for the receiver, then the receiver key itself.
        if (sSubjectDisposableMap != null && sSubjectDisposableMap.containsKey(receiverId)) {
            HashMap<String, Disposable> receiver = sSubjectDisposableMap.get(receiverId);
            if (receiver != null) {
                Iterator<Map.Entry<String, Disposable>> iterator = receiver.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Disposable> nextEntry = iterator.next();
                    nextEntry.getValue().dispose();
                    iterator.remove();
                }
                sSubjectDisposableMap.remove(receiverId);
            }
        }
    }

    /**
     * Unregister componentId from the bus so that it does not receive certain events.
     *
     * @param receiverId Object who want to unregister itself
     * @param eventClazz Event Class that the receiver want to unregister from.
     */
    public synchronized void unRegister(String receiverId, Class eventClazz) {
        if (sSubjectDisposableMap != null && sSubjectDisposableMap.containsKey(receiverId)) {
            HashMap<String, Disposable> receiver = sSubjectDisposableMap.get(receiverId);
            if (receiver != null) {

                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the same map.
                Iterator<Map.Entry<String, Disposable>> iterator = receiver.entrySet().iterator();
                while (iterator.hasNext()) {
                    // remove the disposable for this event
                    Map.Entry<String, Disposable> entry = iterator.next();
                    if (entry.getKey().equals(eventClazz.getSimpleName())) {
                        Disposable disposable = entry.getValue();
                        disposable.dispose();
                        iterator.remove();

                    }
                }
                // remove receiver if this receiver does not have any events left
                if (receiver.isEmpty()) {
                    sSubjectDisposableMap.remove(receiverId);
                }
            }
        }
    }


}
