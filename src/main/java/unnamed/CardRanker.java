/*
 * Keeps a persisted score for each card. A score rises with interactions and with time on screen,
 * and every score shrinks each time the singleton is created. getInstance builds one shared
 * instance under a lock, and construction loads the map saved with Java serialization in a private
 * app file, then divides every score by 1.3. reportInteraction and reportTimeOnScreen change only
 * the in-memory map. Scores reach disk only through saveWeights, which resetSession also calls.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CardRanker {

    private static ReentrantLock lock = new ReentrantLock();
    private Context context;
    /**
     * Keys are card ids boxed as Integer, and values are Double. If the saved file is missing or
     * unreadable, this empty map stays in place.
     */
    private Map weights = new HashMap<Integer, Double>();
    /**
     * Card ids that have already received the interaction bonus since the last resetSession. This
     * list is not saved.
     */
    private ArrayList sessionInteractions = new ArrayList<Integer>();
    private ArrayList shownCards = new ArrayList<Integer>();
    private static CardRanker instance;

    private CardRanker(Context context) {
        this.context = context;

        loadWeights();
        // Decay must run after loading; run before it, it would only touch the empty starting map.
        decayWeights();
    }

    private void loadWeights() {
        File file = new File(context.getDir("data", Context.MODE_PRIVATE), "map");
        ObjectInputStream objectinputstream ;
        try {
            objectinputstream = new ObjectInputStream(new FileInputStream(file));
            weights = (Map) objectinputstream.readObject();
            objectinputstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static CardRanker getInstance(Context context) {
        lock.lock();
        if (instance == null) {
            instance = new CardRanker(context);
        }
        lock.unlock();
        return instance;
    }

    public void resetSession() {
        sessionInteractions.clear();
        saveWeights();
    }

    public void saveWeights() {
        File file = new File(context.getDir("data", Context.MODE_PRIVATE), "map");
        ObjectOutputStream objectoutputstream = null;
        try {
            objectoutputstream = new ObjectOutputStream(new FileOutputStream(file));
            objectoutputstream.writeObject(weights);
            objectoutputstream.flush();
            objectoutputstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void decayWeights() {

        for (Object entry1 : weights.entrySet()) {
            Map.Entry entry = (Map.Entry) entry1;
            // For example, a score of 2.6 becomes 2.0. Negative scores also move toward zero.
            entry.setValue((Double) entry.getValue() / 1.3);
        }

    }

    public void reportInteraction(int cardId) {

        // cardId is autoboxed to Integer, so ids are compared by value. Each card earns the +2.0
        // bonus once per session.
        if (sessionInteractions.contains(cardId)) {
            ClogLogger.debug("CardsAI", "reportInteraction: Already intercated in current session.");
            return;
        }

        sessionInteractions.add(cardId);
        ClogLogger.debug("CardsAI", "reportInteraction: Interaction recorded "+ cardId);
        if (!weights.containsKey(cardId)) {
            weights.put(cardId, 2.0);
        } else {
            weights.put(cardId, (Double) weights.get(cardId) + 2.0);
        }
    }

    public void reportTimeOnScreen(int cardId, long time) {

        //normalize reward to a range of minReward to maxReward
        //assuming minReward is negative
        double minReward = -0.2;
        double maxReward = 0.8;
        long maxTime = 5000;

        time = Math.min(maxTime, time);

        // Maps 0 to 5000 ms linearly onto -0.2 to 0.8. For example, 0 ms gives -0.2, 1000 ms gives
        // 0.0, and 2500 ms gives 0.3. Anything over 5000 ms is capped at 0.8, while a negative
        // time is not raised and gives less than -0.2.
        double reward = -0.2 + ((double) (time) / maxTime) * (Math.abs(minReward) + maxReward);

        ClogLogger.debug("CardsAI", "reportTimeOnScreen: "+ cardId + " get a reward of "+ reward);

        // A card with no score starts from 0, so a short first view can leave its score negative.
        double oldWeight = weights.containsKey(cardId) ? (Double) weights.get(cardId): 0;
        if (!weights.containsKey(cardId))
           ClogLogger.debug("CardsAI", "report card shown "+ cardId);

        weights.put(cardId, oldWeight + reward);
    }

}
