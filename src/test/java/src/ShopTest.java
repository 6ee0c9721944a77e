package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The merchant (level 0, tile (3,6), NPC subType 5, stock row 0: 1 potion, 1 armour) buys and
 * sells for gold; he refuses when the gold is short or the stock is out. Prices (/dv): potion 20, armour 30;
 * selling gives half.
 */
public class ShopTest {
    private static int choice() throws Exception {
        return (Integer) Phone.get("GameCore", "messageType");
    }

    private static String message() throws Exception {
        return (String) Phone.get("GameCore", "messageText");
    }

    private static String text(int id) throws Exception {
        return World.text(id);
    }

    private static int row() throws Exception {
        int[] rows = (int[]) Phone.get("GameCore", "visibleRows");
        // cursorIndex indexes visibleRows, which holds shop item ids.
        return rows[(Integer) Phone.get("GameCore", "cursorIndex")];
    }

    /** Fire on the current row: returns the message shown (a refusal or the buy/sell prompt). */
    private static String ask() throws Exception {
        Phone.press(Phone.FIRE);
        // messageType -1 means no message is shown.
        Phone.waitFor("a message", () -> choice() != -1);
        return message();
    }

    private static void dismiss() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("no message", () -> choice() == -1);
    }

    private static void openShop() throws Exception {
        World.teleport(3, 7);
        World.face(Phone.UP);
        World.fire();
        // The first talk opens his dialog (core 129..134); later talks go straight to the shop
        // (core 66).
        Phone.waitFor("the shop", () -> World.core() == 66 || (World.core() >= 129 && World.core() <= 134));
        if (World.core() != 66) {                       // first talk: his dialog 169
            World.readDialog();
            World.fire();
        }
        World.waitCore(66);
        Thread.sleep(200);
    }

    @Test
    public void buyingAndSellingWithGold() throws Exception {
        World.newGame(World.NORMAL);
        // The game's own stock array: later purchases are seen through this reference.
        byte[][] grid = (byte[][]) Phone.get("GameCanvas", "shopStock");
        assertEquals(1, grid[0][0]);                    // potions in stock
        assertEquals(1, grid[0][1]);                    // armour in stock

        openShop();
        assertEquals(5, row());                         // shop item 5: potion (no bow yet: no arrow rows)
        assertEquals(text(107), ask());                 // 0 gold: "Not enough gold."
        dismiss();
        Phone.press(Phone.SOFT_RIGHT);                  // leave the shop
        World.waitCore(0);

        // four coins on row 8 (x 2..5): +10 gold each
        World.teleport(1, 8);
        // Four coins at 10 gold each give 40.
        World.walkUntil(Phone.RIGHT, 4000, () -> World.gold() == 40);

        openShop();                                     // second talk: straight into the shop
        assertEquals(5, row());
        assertEquals(text(11), ask());                  // "Buy this?"
        Phone.press(Phone.FIRE);                        // yes
        // 40 - 20 for the potion = 20.
        Phone.waitFor("the purchase", () -> World.gold() == 20);
        assertEquals(1, World.counters()[13]);          // one potion
        assertEquals(0, grid[0][0]);                    // none left in stock
        // The stock is checked first: 20 gold would buy a potion.
        assertEquals(text(12), ask());                  // "Out of stock." (20 gold would be enough)
        dismiss();
        Phone.press(Phone.DOWN);
        assertEquals(6, row());                         // armour, 30 gold
        // 20 gold is short of the armour's 30.
        assertEquals(text(107), ask());                 // "Not enough gold."
        dismiss();

        // sell list (RIGHT): the potion, for half its price
        Phone.press(Phone.RIGHT);
        World.waitCore(69);
        Thread.sleep(200);
        assertEquals(5, row());
        assertEquals(text(131), ask());                 // "Sell this?"
        Phone.press(Phone.FIRE);
        // Half the potion's 20 is 10: 20 + 10 = 30.
        Phone.waitFor("the sale", () -> World.gold() == 30);
        assertEquals(0, World.counters()[13]);
        // The only potion is sold; nothing is left on the sell list.
        assertEquals(text(157), ask());                 // "Nothing to sell."
        dismiss();
        Phone.press(Phone.LEFT);                        // back to the buy list
        World.waitCore(66);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);
    }
}
