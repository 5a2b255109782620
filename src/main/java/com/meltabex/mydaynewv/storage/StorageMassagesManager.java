package com.meltabex.mydaynewv.storage;

import android.content.Context;

import com.meltabex.mydaynewv.objects.HistoryMassage;

import java.util.ArrayList;

public class StorageMassagesManager implements StorageListener {

    public static final String MESSAGE_TYPE_INCOMING = "IncomingMassages";
    public static final String MESSAGE_TYPE_OUTGOING = "OutgoingMassages";

    private ArrayList<HistoryMassage> incomingMassages;
    private ArrayList<HistoryMassage> outgoingMassages;

    private static StorageMassagesManager instance;
    private Context context;

    /**
     * Starts both list reads. Each list stays null until its read delivers data, and dataNotFound
     * assigns nothing.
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
    public ArrayList<HistoryMassage> getIncomingMessages() {

        ArrayList<HistoryMassage> backList = new ArrayList<>();
        for (int i = incomingMassages.size() - 1; i >= 0; i--) {
            backList.add(incomingMassages.get(i));
        }
        return backList;
    }

    public ArrayList<HistoryMassage> getOutgoingMassages() {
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
        // Each add rewrites the whole list to the incoming file on a new thread.
        new WriteMessagesToStorageThread(context, incomingMassages, MESSAGE_TYPE_INCOMING).start();
    }

    public synchronized void addOutgoingMassage(HistoryMassage toWrite) {
        if (outgoingMassages.size() == 100) {
            outgoingMassages.remove(0);
        }
        outgoingMassages.add(toWrite);
        new WriteMessagesToStorageThread(context, outgoingMassages, MESSAGE_TYPE_OUTGOING).start();
    }

    @Override
    public void onDataStorageRcived(String type, Object messages) {
        if (type.equals(MESSAGE_TYPE_INCOMING)) {
            incomingMassages = (ArrayList<HistoryMassage>) messages;
        } else if (type.equals(MESSAGE_TYPE_OUTGOING)) {
            outgoingMassages = ((ArrayList<HistoryMassage>) messages);
        }
    }

    @Override
    public void dataNotFound(String type) {

    }


    /**
     * Marks every outgoing message as sent, then rewrites the whole list.
     */
    public void updateOutgoingMessagesState() {

        for (int i = 0; i < outgoingMassages.size(); i++) {
            outgoingMassages.get(i).setMessageSent(true);
        }
        new WriteMessagesToStorageThread(context, outgoingMassages, MESSAGE_TYPE_OUTGOING).start();

    }
}
