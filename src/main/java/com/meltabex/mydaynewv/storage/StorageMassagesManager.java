package com.meltabex.mydaynewv.storage;

import android.content.Context;

import com.meltabex.mydaynewv.objects.HistoryMassage;

import java.util.ArrayList;

public class StorageMassagesManager implements StorageListener {

    public static final String MESSAGE_TYPE_INCOMING = "IncomingMassages";
    public static final String MESSAGE_TYPE_OUTGOING = "OutgoingMassages";

    private ArrayList<HistoryMassage> incomingMassages = new ArrayList<>();
    private ArrayList<HistoryMassage> outgoingMassages = new ArrayList<>();
    // Until a list's read delivers, messages added to it wait in memory and are not written.
    private boolean incomingRead, outgoingRead;

    private static StorageMassagesManager instance;
    private Context context;

    /**
     * Starts both list reads. Each list holds only what is added here until its read delivers the
     * stored ones, and dataNotFound assigns nothing.
     */
    private StorageMassagesManager(Context context) {
        this.context = context;

        new ReadMessagesFromStorageThread(context, MESSAGE_TYPE_INCOMING, this).start();
        new ReadMessagesFromStorageThread(context, MESSAGE_TYPE_OUTGOING, this).start();
    }

    /**
     * The context from the first call is kept for all later writes.
     */
    public static StorageMassagesManager getInstance(Context context){
        if(instance == null){
            instance = new StorageMassagesManager(context);
        }
        return instance;
    }

    /**
     * Returns a new list, newest first. The stored list keeps oldest first.
     */
    public synchronized ArrayList<HistoryMassage> getIncomingMessages() {

        ArrayList<HistoryMassage> backList = new ArrayList<>();
        for (int i = incomingMassages.size() - 1; i >= 0; i--) {
            backList.add(incomingMassages.get(i));
        }
        return backList;
    }

    public synchronized ArrayList<HistoryMassage> getOutgoingMassages() {
        ArrayList<HistoryMassage> backList = new ArrayList<>();
        for (int i = outgoingMassages.size() - 1; i >= 0; i--) {
            backList.add(outgoingMassages.get(i));
        }
        return backList;
    }

    public synchronized void addIncomingMessage(HistoryMassage toWrite) {
        // Keeps at most 100 entries by dropping the oldest before appending.
        if (incomingMassages.size() == 100) {
            incomingMassages.remove(0);
        }
        incomingMassages.add(toWrite);
        // Once the list is read, each add rewrites it whole to the incoming file on a new thread.
        if (incomingRead)
            new WriteMessagesToStorageThread(context, incomingMassages, MESSAGE_TYPE_INCOMING).start();
    }

    public synchronized void addOutgoingMassage(HistoryMassage toWrite) {
        if (outgoingMassages.size() == 100) {
            outgoingMassages.remove(0);
        }
        outgoingMassages.add(toWrite);
        if (outgoingRead)
            new WriteMessagesToStorageThread(context, outgoingMassages, MESSAGE_TYPE_OUTGOING).start();
    }

    @Override
    public synchronized void onDataStorageRcived(String type, Object messages) {
        if (type.equals(MESSAGE_TYPE_INCOMING)) {
            incomingMassages = stored((ArrayList<HistoryMassage>) messages, incomingMassages, type);
            incomingRead = true;
        } else if (type.equals(MESSAGE_TYPE_OUTGOING)) {
            outgoingMassages = stored((ArrayList<HistoryMassage>) messages, outgoingMassages, type);
            outgoingRead = true;
        }
    }

    /**
     * The stored list, oldest first, followed by what was added before it was read, kept to the
     * newest 100 and written back when anything was added.
     */
    private ArrayList<HistoryMassage> stored(ArrayList<HistoryMassage> messages, ArrayList<HistoryMassage> added, String type) {
        messages.addAll(added);
        while (messages.size() > 100) {
            messages.remove(0);
        }
        if (!added.isEmpty())
            new WriteMessagesToStorageThread(context, messages, type).start();
        return messages;
    }

    @Override
    public void dataNotFound(String type) {

    }


    /**
     * Marks every outgoing message as sent, then, once the list is read, rewrites it whole.
     */
    public synchronized void updateOutgoingMessagesState() {

        for (int i = 0; i < outgoingMassages.size(); i++) {
            outgoingMassages.get(i).setMessageSent(true);
        }
        if (outgoingRead)
            new WriteMessagesToStorageThread(context, outgoingMassages, MESSAGE_TYPE_OUTGOING).start();

    }
}
