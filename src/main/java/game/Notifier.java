package game;

/**
 * Game notices shown as toasts; 17 = level up.
 */
public class Notifier {

    static void show(int id) {
        switch (id) {
            case 17:
                MessageBar.show("恭喜，等级提升了！");
                break;
            default:
                break;
        }
    }
}
