package valnovex.mynotes.stubs;

/**
 * Test code only: makes the app-store stand-in answer paid (or unpaid again).
 */
public class AppStorePaid {

    public static void set(boolean paid) {
        AppStore.sPurchased = paid;
    }
}
