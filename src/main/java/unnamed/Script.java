package unnamed;

import cn.com.garrevel.GameCanvas;

/**
 * Runs the commands of the actor the player has met, one actor at a time for the whole map. A
 * command is a number followed by its arguments; texts are indices into the map's text table:
 * 0 end; 1 say t; 2 choice t (one option a line); 3 ask t (yes on the left soft key, no on the
 * right); 4 if v j (goes to command j unless the last answer is v); 5 door map col row dir;
 * 6 fight scene n monster ids...; 7 shop percent n (kind, index)...; 8 flag f; 9 sms t.
 * Say, choice, ask, fight and sms wait until their bubble or screen is done; the answer is then
 * the option chosen (for ask 0 yes, 1 no), or after sms GameState.result (0 sent).
 */
public final class Script {
    private String[] texts;
    private int[] code;
    private int pc;
    private int next;
    private int answer;
    private boolean running;
    private boolean waiting;
    private DialogListener listener;

    public Script(String[] texts) {
        this.texts = texts;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void start(Actor actor) {
        this.code = actor.frames;
        this.pc = 0;
        this.running = true;
        this.waiting = false;
    }

    public final void update() {
        while (this.running) {
            int op = this.code[this.pc];
            if (this.waiting) {
                if (op <= 3 && GameState.dialogOpen || op == 6 && !this.listener.closed) {
                    return;
                }
                if (op <= 3) {
                    this.answer = GameState.dialog.selectedIndex;
                } else if (op == 9) {
                    this.answer = GameState.result;
                }
                this.waiting = false;
                this.pc = this.next;
                continue;
            }

            switch (op) {
                case 1:
                case 2:
                case 3:
                    this.listener = new DialogListener();
                    GameState.dialog = new TextBubble(this.texts[this.code[this.pc + 1]], this.listener);
                    GameState.choiceOpen = op == 2;
                    GameState.softKeysShown = op == 3;
                    GameState.dialog.leftChoice = "是";
                    GameState.dialog.rightChoice = "否";
                    GameState.dialogOpen = true;
                    GameState.inputEnabled = false;
                    this.waitFor(2);
                    return;
                case 4:
                    this.pc = this.answer == this.code[this.pc + 1] ? this.pc + 3 : this.code[this.pc + 2];
                    break;
                case 5:
                    GameState.targetMap = this.code[this.pc + 1];
                    GameState.startX = this.code[this.pc + 2];
                    GameState.startY = this.code[this.pc + 3];
                    GameState.dir = this.code[this.pc + 4];
                    GameState.facing = this.code[this.pc + 4];
                    this.pc += 5;
                    break;
                case 6:
                    int heroes = 0;
                    for (int i = 0; i < GameState.heroActive.length; ++i) {
                        if (GameState.heroActive[i]) {
                            ++heroes;
                        }
                    }
                    int[] heroIds = new int[heroes];
                    heroes = 0;
                    for (int i = 0; i < GameState.heroActive.length; ++i) {
                        if (GameState.heroActive[i]) {
                            heroIds[heroes++] = i;
                        }
                    }
                    int[] monsterIds = new int[this.code[this.pc + 2]];
                    System.arraycopy(this.code, this.pc + 3, monsterIds, 0, monsterIds.length);
                    this.listener = new DialogListener();
                    FightScreen.battle = new BattleData(heroIds, monsterIds, this.code[this.pc + 1], this.listener);
                    GameCanvas.currentScreen = new Loader(new FightScreen(GameCanvas.currentScreen));
                    this.waitFor(3 + monsterIds.length);
                    return;
                case 7:
                    ShopStock stock = new ShopStock();
                    int count = this.code[this.pc + 2];
                    stock.percent = this.code[this.pc + 1];
                    stock.kinds = new byte[count];
                    stock.indices = new int[count];
                    stock.prices = new int[count];
                    for (int i = 0; i < count; ++i) {
                        stock.kinds[i] = (byte)this.code[this.pc + 3 + 2 * i];
                        stock.indices[i] = this.code[this.pc + 4 + 2 * i];
                        stock.prices[i] = (stock.kinds[i] == 0 ? GameData.itemTable : GameData.equipTable)[stock.indices[i]].price;
                    }
                    ShopCanvas.stockTable = stock;
                    GameState.openShop = true;
                    this.pc += 3 + 2 * count;
                    break;
                case 8:
                    GameState.flags[this.code[this.pc + 1]] = true;
                    this.pc += 2;
                    break;
                case 9:
                    // The map stops while the SMS screen is shown, so the next update is after it.
                    SendScreen.resources = new TextResource(this.texts[this.code[this.pc + 1]]);
                    GameCanvas.currentScreen = new SendScreen(GameCanvas.currentScreen);
                    this.waitFor(2);
                    return;
                default:
                    this.running = false;
                    return;
            }
        }
    }

    private void waitFor(int length) {
        this.waiting = true;
        this.next = this.pc + length;
    }
}
