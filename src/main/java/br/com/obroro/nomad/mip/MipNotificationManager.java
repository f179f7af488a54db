package br.com.obroro.nomad.mip;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer pattern implementation to send notifications to one or more activities. It work in following steps: 1) add a
 * observer to be notified of some event 2) remove a observer when not need to be notified of some event 3) post a
 * message to notify all observers of some event
 */
public class MipNotificationManager {

    public static final String MIP_REGISTER_NOTIFICATION = "MIP_REGISTER_NOTIFICATION";
    public static final String MIP_CALL_NOTIFICATION = "MIP_CALL_NOTIFICATION";
    public static final String MIP_REQUEST_NOTIFICATION = "MIP_REQUEST_NOTIFICATION";
    public static final String MIP_CALL_INFO_NOTIFICATION = "MIP_CALL_INFO_NOTIFICATION";
    public static final String MIP_ACTION_NOTIFICATION = "MIP_ACTION_NOTIFICATION";

    // observer pattern
    private HashMap<String, NomadObservable> mObservables = new HashMap<String, NomadObservable>();

    private static MipNotificationManager sInstance;

    private MipNotificationManager() {
        // avoid instance construction
    }

    public static MipNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MipNotificationManager();
        }
        return sInstance;
    }

    public void addObserver(String key, Observer observer) {
        // observer pattern
        NomadObservable nomadObservable = mObservables.get(key);
        if (nomadObservable == null) {
            nomadObservable = new NomadObservable();
            mObservables.put(key, nomadObservable);
        }
        nomadObservable.addObserver(observer);
    }

    public void removeObserver(String key, Observer observer) {
        // observer pattern
        Observable nomadObservable = mObservables.get(key);
        if (nomadObservable == null) {
            return;
        }

        nomadObservable.deleteObserver(observer);
    }

    public void postNotification(String key) {
        Observable observable = mObservables.get(key);
        if (observable == null) {
            return;
        }

        observable.notifyObservers();
    }

    public void postNotification(String key, Object value) {
        Observable observable = mObservables.get(key);
        if (observable == null) {
            return;
        }

        if (value == null) {
            observable.notifyObservers();
        } else {
            observable.notifyObservers(value);
        }
    }

    // used on observer pattern implementation
    private class NomadObservable extends Observable {

        @Override
        public boolean hasChanged() {
            return true;
        }

        // The JVM's Observable reads its changed flag instead of calling hasChanged()
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }
}
