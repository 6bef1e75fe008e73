/*
 * Runs a hook-and-catch minigame in two parts. First the wanted items fall in, bounce and leave.
 * Then targets swing along three arcs above a hook that sweeps back and forth and is fired with
 * key 16. update advances the intro drops, the per-side spawn timers, the target arcs, the
 * particle systems and the hook's state machine. paint draws whatever that state holds, and it
 * also computes the hand position that the next update uses for its catch test. Caught targets
 * queue in s_caught and move onto a stack when the rope comes back. There they are checked off
 * against the level's wanted kinds, and the stack count, misses, bombs and poisoned catches feed
 * the final score.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen5 extends GameEngine {
    /**
     * pickTargetType draws kinds from type_min to type_rand_max, and any draw above type_max turns
     * into a bomb, so the gap between type_max and type_rand_max sets how often a bomb is drawn
     * before bomb_chance filters it.
     */
    private int type_min;
    private int type_rand_max;
    private int type_max;
    /**
     * Ten particle systems shared by poisoned targets, the boost effect and the final burst;
     * acquireParticles hands out the first inactive one.
     */
    private ParticleSystem[] ps_list = new ParticleSystem[10];
    /**
     * Slot in ps_list of the boost effect, or -1 until the first poisoned catch is stacked; later
     * poisoned catches move the same system instead of taking another.
     */
    private int s_id;
    private boolean s_showBoost;
    /**
     * The centre arc: targets start at angle PATH_A and swing toward PATH_B around (PATH_X,
     * PATH_Y) with radius PATH_W / 2, so its centre sits 80 pixels above the top edge.
     */
    private int PATH_X = GameUtil.screenWidth / 2;
    private int PATH_Y = -80;
    private int PATH_W = GameUtil.screenWidth;
    private int PATH_SPEED = 1;
    private int PATH_H = 40;
    private int PATH_A = 139;
    private int PATH_B = 41;

    /**
     * The side arcs share the centre arc's radius but sit a quarter screen to the left or right
     * and 40 pixels lower; the left arc runs from 120 down to 16 degrees, the right from 60 up to
     * 164.
     */
    private int LEFT_X = PATH_X - GameUtil.screenWidth / 4;
    private int LEFT_Y = PATH_Y + PATH_H;
    private int LEFT_W = PATH_W;
    private int LEFT_SPEED = 1;
    private int LEFT_A = 120;
    private int LEFT_B = 16;

    private int RIGHT_X = PATH_X + GameUtil.screenWidth / 4;
    private int RIGHT_Y = PATH_Y + PATH_H;
    private int RIGHT_W = PATH_W;
    private int RIGHT_SPEED = 1;
    private int RIGHT_A = 60;
    private int RIGHT_B = 164;

    /**
     * Hook pivot: HOOK_SPAWN_Y is 160 + 120 / 2 = 220, so the rope, hand and figure are all placed
     * from (120, 220).
     */
    private int HOOK_BASE_X = 120;
    private int HOOK_BASE_Y = 160;
    private int HOOK_BASE_H = 120;
    private int ANG_AIM_A = -40;
    private int ANG_AIM_B = -100;
    private int HOOK_SPAWN_X = HOOK_BASE_X;
    private int HOOK_SPAWN_Y = HOOK_BASE_Y + HOOK_BASE_H / 2;

    /**
     * Rope lengths count double, since the hand sits at length / 2 from the pivot: the resting 150
     * reaches 75 pixels and ROPE_MAX_LENGTH reaches (screenHeight + 60) / 2 pixels.
     */
    private int HOOK_MIN_LENGTH = 150;
    private int s_hand_x;
    private int s_hand_y;
    private int s_mov_len = HOOK_MIN_LENGTH;
    private int ROPE_MAX_LENGTH = GameUtil.screenHeight + 60;
    /**
     * Per-update rope change: extension adds 30, or 40 while the boost is on; retraction subtracts
     * 10 after a miss or bomb, 20 after a normal catch and 30 after a poisoned one.
     */
    private int ATK_EXTEND = 30;
    private int ATK_EXTEND2 = 40;
    private int ATK_RETRACT2 = 30;
    private int ATK_RETRACT1 = 20;
    private int ATK_RETRACT0 = 10;

    private int s_ang_d = 3;
    private int s_angle = 270;
    // 0 aiming, 1 extending, 2 retracting, 3 returning to rest length
    private int s_mov = 0;
    /**
     * The sweep moves 3 degrees per update between 180 + 40 + 20 = 240 and 360 - 40 - 20 = 300.
     * Because the bounce test runs before the step, the angle overshoots by one step: from 300 it
     * goes to 303, then is clamped to 300, reversed and lands on 297.
     */
    private int s_ang_min = 180 + Math.abs(ANG_AIM_A) + 20;
    private int s_ang_max = 360 - Math.abs(ANG_AIM_A) - 20;
    /**
     * Set only when the hook touches a bomb and cleared at each launch; paint uses it to pick the
     * hand frame while retracting.
     */
    private boolean s_catch;
    // ids of caught targets waiting to be stacked
    private int[] s_caught = new int[4];
    // 0 nothing/bomb, 1 normal catch, 2 poisoned catch
    private int s_attack;
    /**
     * Nonzero once a poisoned catch is stacked, which raises extension to ATK_EXTEND2; a bomb
     * touch or a full-length miss resets it to 0.
     */
    private int s_boost_time;
    /**
     * Catch radius in pixels, compared with the distance from the hand to a target's arc point.
     */
    private int s_catch_r = 30;
    private int type_cnt = 5;
    private int type_width = 6;
    private int[][] type = new int[1][type_width];
    /*
     * Target rows: 0 active, 1 kind, 2 angle step, 3 start x, 4 start y, 5 length,
     * 6 random seed, 7 angle, 8 status (1 swinging, 0 caught, 2 stacked),
     * 11 start angle, 12 end angle, 13 spawn side, 14 poisoned, 15 particle id,
     * 16 draw order, 17 id
     */
    private int[][] tar;
    /**
     * One timer, delay and live count per spawn side (1 centre, 2 left, 3 right); delays are
     * redrawn between tar_min and tar_max milliseconds.
     */
    private long tar_tm, tar_tm1, tar_tm2;
    private long tar_tm_d, tar_tm_d1, tar_tm_d2;
    private int tar_c_1, tar_c_2, tar_c_3;
    private int tar_min;
    private int tar_max;
    private int gameState;
    /**
     * Items placed on the stack; reaching five ends the hook logic and triggers the result.
     */
    private int s_stacked;
    private final int STACK_Y;
    private int tick;
    private TileLayer tran_bkg;
    private TileLayer tran_hand;
    private TileLayer tran_fig;

    /**
     * Position and tile code of each stacked item, drawn every frame of the round. drop_c counts
     * them and stays at most five, because collectHits runs only below five stacked and returns on
     * the fifth.
     */
    private int[][] dropped;
    private int drop_c;

    /**
     * base_type holds the intro sprite of each wanted item and sub_type the matching target kind
     * by index; collectHits crosses kinds out of sub_type by setting them to -1 and counts down
     * type_remain_cnt.
     */
    private int[] base_type;
    private int[] sub_type;
    private int type_remain_cnt;
    private int item_width;

    /**
     * Launch, poisoned-catch, full-length-miss and bomb-touch counters; computeScore reads all of
     * them except stat_launch.
     */
    private int stat_launch;
    private int stat_poison;
    private int stat_miss;
    private int stat_bomb;
    private int bomb_chance;

    private int drop_stay;
    /*
     * Intro drop rows: 0 x, 1 y, 2 active, 3 accel x, 4 accel y, 5 speed x,
     * 6 speed y, 9 wait counter, 10 phase (all positions are << 10)
     */
    private int[][] drop;
    private TileLayer drop_layer;
    /**
     * Intro tuning in 1/1024-pixel units. Items spawn at x 40 (40960 >> 10) and y -10, and the
     * floor is at y 120. Gravity is 2046, just under two pixels per update squared, and drop_tm
     * counts updates between releases.
     */
    private int drop_gen_x;
    private int drop_gen_y;
    private int drop_offset_x;
    private int drop_floor;
    private int[] drop_type;
    private int drop_fall;
    private int drop_tm;
    private int drop_tm_max;
    private int num_drop_max;
    /**
     * Set when the last intro row leaves the top; from then on update runs the round and paint
     * switches to state 2.
     */
    private boolean finished;

    public GameScreen5() {
        tar = new int[10][18];
        tar_c_1 = 0;
        tar_c_2 = 0;
        tar_c_3 = 0;
        tar_min = 300;
        tar_max = 800;
        // STACK_Y can read HOOK_SPAWN_Y here because field initialisers run before the constructor
        // body, giving 220 - 8 = 212.
        STACK_Y = HOOK_SPAWN_Y - 8;
        dropped = new int[5][3];
        drop_c = 0;
        drop_fall = 2046;
        drop_tm_max = 4;
    }

    public final boolean initGame() {
        setGameId(2);
        resetTimers();

        type_remain_cnt = 5;
        stat_launch = 0;
        stat_poison = 0;
        stat_miss = 0;
        stat_bomb = 0;
        // Levels 1 and 2 use speed 1 and want five of kind 2. Levels 3 and 4 use speed 2 and a
        // random mix of kinds 2 and 3, and level 5 mixes kinds 2, 3 and 4.
        switch (getLevel()) {
            case 1:
            case 2:
                PATH_SPEED = 1;
                LEFT_SPEED = 1;
                RIGHT_SPEED = 1;
                type_min = 2;
                type_max = 2;
                type_rand_max = 4;
                // base_type and sub_type pair by index: sprite 21 goes with kind 2, 19 with kind 3
                // and 20 with kind 4.
                base_type = new int[]{21, 21, 21, 21, 21};
                sub_type = new int[]{2, 2, 2, 2, 2};
                bomb_chance = 20;
                break;

            case 3:
            case 4: {
                PATH_SPEED = 2;
                LEFT_SPEED = 2;
                RIGHT_SPEED = 2;
                type_min = 2;
                type_max = 3;
                type_rand_max = 5;
                int pick = GameUtil.random(0, 2);
                if (pick == 0) {
                    base_type = new int[]{21, 21, 21, 19, 19};
                    sub_type = new int[]{2, 2, 2, 3, 3};
                } else {
                    base_type = new int[]{21, 21, 19, 19, 19};
                    sub_type = new int[]{2, 2, 3, 3, 3};
                }
                bomb_chance = 30;
                break;
            }

            case 5: {
                PATH_SPEED = 2;
                LEFT_SPEED = 2;
                RIGHT_SPEED = 2;
                type_min = 2;
                type_max = 4;
                type_rand_max = 6;
                int pick = GameUtil.random(0, 3);
                if (pick == 0) {
                    base_type = new int[]{21, 21, 19, 19, 20};
                    sub_type = new int[]{2, 2, 3, 3, 4};
                } else if (pick == 1) {
                    base_type = new int[]{21, 21, 19, 20, 20};
                    sub_type = new int[]{2, 2, 3, 4, 4};
                } else {
                    base_type = new int[]{21, 19, 19, 20, 20};
                    sub_type = new int[]{2, 3, 3, 4, 4};
                }
                bomb_chance = 30;
                break;
            }

            default:
                break;
        }

        tran_bkg = new TileLayer();
        tran_hand = new TileLayer();
        tran_fig = new TileLayer();

        tran_hand.setLayerVariant(43, 0);
        tran_bkg.setLayerVariant(43, 0);
        tran_fig.setLayerVariant(43, 0);

        // Figure frame 11 is the resting pose, set again whenever a retraction ends; frame 12 is
        // shown from launch until then.
        tran_fig.setIndex(11, 0, true);
        clearSlots();
        for (int x = 0; x < type.length; x++) {
            type[x][type_cnt] = 0;
        }

        s_mov_len = HOOK_MIN_LENGTH;
        s_mov = 0;
        tran_bkg.setIndex(12, 0, true);
        s_stacked = 0;
        GameUtil.clearKeys();

        // Clearing the active flag and status of every row frees all ten target rows for
        // spawnTarget.
        for (int x = 0; x < tar.length; x++) {
            tar[x][0] = 0;
            tar[x][8] = 0;
        }
        tar_c_1 = 0;
        tar_c_2 = 0;
        tar_c_3 = 0;
        // Each side's timer starts now with its own random delay, so the three sides do not spawn
        // in step with one another.
        tar_tm = System.currentTimeMillis();
        tar_tm1 = System.currentTimeMillis();
        tar_tm2 = System.currentTimeMillis();
        tar_tm_d = GameUtil.random(tar_min, tar_max);
        tar_tm_d1 = GameUtil.random(tar_min, tar_max);
        tar_tm_d2 = GameUtil.random(tar_min, tar_max);

        s_boost_time = 0;
        for (int x = 0; x < ps_list.length; x++) {
            ps_list[x] = new ParticleSystem();
            ps_list[x].setSprite(43, 0, 16, x);
        }
        stat_launch = 0;
        stat_poison = 0;
        stat_miss = 0;
        s_id = -1;

        // Intro items are spaced (screenWidth - 40) / 5 apart; on a 240-pixel screen that is 40,
        // so rows 0 to 4 land at x 40, 80, 120, 160 and 200.
        item_width = (GameUtil.screenWidth - 40) / 5;

        drop = new int[base_type.length][11];
        drop_layer = tran_bkg;
        drop_stay = 30;
        drop_gen_x = 40960;
        drop_gen_y = -10240;
        drop_offset_x = item_width << 10;
        drop_floor = 122880;
        // drop_type is the same array as base_type, so each intro row shows the sprite of the
        // wanted item at its index.
        drop_type = base_type;
        drop_tm = drop_tm_max;
        num_drop_max = base_type.length;
        finished = false;

        return true;
    }

    public final void paint(Graphics g) {
        // tick rises every frame, and spawnTarget also takes tick values as target ids, so ids
        // keep growing.
        tick++;

        tran_bkg.setTranslation(0, 0);
        tran_bkg.setIndex(0, 0, false);
        tran_bkg.paint(g);

        // State 0 moves straight to 1; state 1 draws the intro items and the HUD until finished is
        // set; state 2 draws the round.
        switch (gameState) {
            case 0:
                gameState = 1;
                break;
            case 1:
                for (int i = 0; i < drop.length; i++) {
                    if (drop[i][2] != 0) {
                        drop_layer.setIndex(drop_type[i], 0, false);
                        // Intro positions are stored shifted left by 10, so shifting right by 10
                        // gives pixels.
                        drop_layer.setTranslation(drop[i][0] >> 10, drop[i][1] >> 10);
                        drop_layer.paint(g);
                    }
                }

                drawHud(g);
                if (finished) {
                    gameState = 2;
                }
                break;

            case 2: {
                int x = 0, y = 0;
                // single pass ordering by draw order
                int[] tmp;
                // One adjacent-swap pass per frame moves an out-of-place row one step at most, so
                // rows with draw order 100 reach the end over several frames. Whole rows are
                // swapped, so row indices change but each id in column 17 stays with its target.
                for (int i = 0; i < tar.length - 1; i++) {
                    if (tar[i][16] > tar[i + 1][16]) {
                        tmp = tar[i];
                        tar[i] = tar[i + 1];
                        tar[i + 1] = tmp;
                    }
                }
                // Status 1 rows draw at their arc point, the start plus radius W / 2 along the
                // angle. Status 0 rows ride 10 pixels above the hand, and stacked rows (status 2)
                // are drawn from dropped instead.
                for (int i = 0; i < tar.length; i++) {
                    if (tar[i][8] != 0) {
                        if (tar[i][8] == 1 && tar[i][0] != 0) {
                            x = tar[i][3] + (GameUtil.cos(tar[i][7]) * tar[i][5] / 2 >> 10);
                            y = tar[i][4] + (GameUtil.sin(tar[i][7]) * tar[i][5] / 2 >> 10);
                            drawTile(g, x, y, tar[i][1]);
                        }
                    } else if (tar[i][0] != 0) {
                        x = s_hand_x;
                        y = s_hand_y - 10;
                        drawTile(g, x, y, tar[i][1]);
                    }

                    // A poisoned row's particles follow the x, y just computed for it; stacked
                    // rows are excluded because their x, y are not computed here.
                    if (tar[i][0] != 0 && tar[i][8] != 2 && tar[i][14] == 1) {
                        ps_list[tar[i][15]].setOffset(x, y);
                    }
                }

                for (int i = 0; i < drop_c; i++) {
                    drawTile(g, dropped[i][0], dropped[i][1], dropped[i][2]);
                }

                drawHud(g);

                if (s_stacked < 5) {
                    // The hand position is computed here rather than in update, and update's catch
                    // test reads it, so a catch is judged against the hand as last painted. At
                    // length 150 the hand is 75 pixels from (120, 220).
                    s_hand_x = HOOK_SPAWN_X + (GameUtil.cos(s_angle) * s_mov_len / 2 >> 10);
                    s_hand_y = HOOK_SPAWN_Y + (GameUtil.sin(s_angle) * s_mov_len / 2 >> 10);

                    // rope drawn as dotted segments from the base to the hand
                    int step = s_mov_len / 12;
                    // step is a twelfth of the length: at 150 it is 12, so len reaches 156 at n =
                    // 13 and the loop breaks after tiles at the even steps 0 to 12. Below length
                    // 12 the step is 0 and the 60-iteration cap ends the loop.
                    int px = HOOK_SPAWN_X;
                    int py = HOOK_SPAWN_Y;
                    int len = 0;
                    for (int n = 0; n < 60; n++) {
                        if (len > s_mov_len) {
                            g.setColor(0xFF0000);
                            break;
                        }
                        g.setColor(0x00FF00);
                        int nx = HOOK_SPAWN_X + (GameUtil.cos(s_angle) * len / 2 >> 10);
                        int ny = HOOK_SPAWN_Y + (GameUtil.sin(s_angle) * len / 2 >> 10);
                        if (n % 2 == 0) {
                            if (len < s_mov_len) {
                                tran_bkg.setIndex(15, 0, false);
                                tran_bkg.setTranslation(px, py);
                                tran_bkg.paint(g);
                            } else {
                                // A line segment is drawn only on an even step whose len lands
                                // exactly on s_mov_len.
                                g.drawLine(nx, ny, px, py);
                            }
                        }
                        px = nx;
                        py = ny;
                        len += step;
                    }

                    // While retracting, frame 17 shows after a bomb touch and 14 otherwise; every
                    // other state shows 13. Frame 17 is set only when another frame is showing, so
                    // it is not set again on each frame.
                    if (s_mov == 2) {
                        if (s_catch) {
                            if (tran_hand.index != 17) {
                                tran_hand.setIndex(17, 0, true);
                            }
                        } else {
                            tran_hand.setIndex(14, 0, false);
                        }
                    } else {
                        tran_hand.setIndex(13, 0, false);
                    }

                    tran_hand.setTranslation(s_hand_x, s_hand_y);
                    tran_hand.paint(g);

                    tran_fig.setTranslation(HOOK_SPAWN_X, HOOK_SPAWN_Y);
                    tran_fig.paint(g);
                }

                // Particles are drawn last, over everything; the boost system s_id is drawn only
                // while s_showBoost is on, the same rule update uses to advance it.
                for (int i = 0; i < ps_list.length; i++) {
                    if (ps_list[i] != null && ps_list[i].active && (s_id != i || s_showBoost)) {
                        ps_list[i].render(g);
                    }
                }
                break;
            }

            default:
                break;
        }
        drawOverlay(g);
    }

    public final int update(int delta) {
        // tick(delta) runs first; while the engine reports that it is not running, no state
        // advances.
        tick(delta);

        if (!isRunning()) {
            return STAY;
        }

        if (!finished) {
            // intro: the wanted items fall in one after another
            if (num_drop_max > 0 && --drop_tm < 0) {
                drop_tm = drop_tm_max;
                num_drop_max--;
                for (int i = 0; i < drop.length; i++) {
                    if (drop[i][2] == 0) {
                        drop[i][2] = 1;
                        drop[i][10] = 0;
                        drop[i][0] = drop_gen_x + i * drop_offset_x;
                        drop[i][1] = drop_gen_y;
                        drop[i][3] = 0;
                        drop[i][4] = drop_fall;
                        break;
                    }
                }
            }

            // The position moves by the current speed before the acceleration is added to the
            // speed.
            for (int i = 0; i < drop.length; i++) {
                if (drop[i][2] != 0) {
                    drop[i][0] += drop[i][5];
                    drop[i][1] += drop[i][6];
                    drop[i][5] += drop[i][3];
                    drop[i][6] += drop[i][4];

                    // Phase 0 falls until past the floor, snaps to it and bounces up at twice the
                    // gravity. Phase 1 lands again and rests for drop_stay updates, and phase 2
                    // starts a small hop. Phase 3 waits until the item drops below the floor, then
                    // accelerates it upward, and phase 4 deactivates it above the spawn height.
                    switch (drop[i][10]) {
                        case 0:
                            if (drop[i][1] > drop_floor) {
                                drop[i][1] = drop_floor;
                                drop[i][6] = -drop_fall << 1;
                                drop[i][10] = 1;
                            }
                            break;
                        case 1:
                            if (drop[i][1] > drop_floor) {
                                drop[i][1] = drop_floor;
                                drop[i][6] = -drop_fall;
                                drop[i][9] = drop_stay;
                                drop[i][10] = 2;
                                drop[i][6] = 0;
                                drop[i][4] = 0;
                            }
                            break;
                        case 2:
                            // Trace from rest on the floor: speed -2046 and acceleration 2046 lift
                            // the item about two pixels for one update. The speed then returns to
                            // 0 and the item falls back to the floor, and the next 4092-unit step
                            // takes it below the floor, which moves it to phase 3.
                            if (--drop[i][9] < 0) {
                                drop[i][6] = -drop_fall;
                                drop[i][4] = drop_fall;
                                drop[i][10] = 3;
                            }
                            break;
                        case 3:
                            if (drop[i][1] > drop_floor) {
                                drop[i][6] = 0;
                                drop[i][4] = -drop_fall << 1;
                                drop[i][10] = 4;
                            }
                            break;
                        case 4:
                            if (drop[i][1] < drop_gen_y) {
                                drop[i][2] = 0;
                                // finished is tied to the last row alone, so the intro ends when
                                // that row leaves, whatever the other rows are doing.
                                if (i == drop.length - 1) {
                                    finished = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // The round begins in the same update that the intro ends.
            if (finished) {
                startRound();
            }
        } else {
            // When a side's delay has passed, it spawns only if it has no live target. The timer
            // restarts either way, but a new delay is drawn only on a spawn.
            if (System.currentTimeMillis() - tar_tm > tar_tm_d) {
                if (tar_c_1 < 1) {
                    int gen_type = pickTargetType();

                    tar_tm_d = GameUtil.random(tar_min, tar_max);
                    spawnTarget(gen_type, 1);
                    tar_c_1++;
                }

                tar_tm = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - tar_tm1 > tar_tm_d1) {
                if (tar_c_2 < 1) {
                    int gen_type = pickTargetType();

                    tar_tm_d1 = GameUtil.random(tar_min, tar_max);
                    spawnTarget(gen_type, 2);
                    tar_c_2++;
                }

                tar_tm1 = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - tar_tm2 > tar_tm_d2) {
                if (tar_c_3 < 1) {
                    int gen_type = pickTargetType();

                    tar_tm_d2 = GameUtil.random(tar_min, tar_max);
                    spawnTarget(gen_type, 3);
                    tar_c_3++;
                }

                tar_tm2 = System.currentTimeMillis();
            }

            // The boost effect is shown only while a boost is running and its particle system has
            // been taken.
            if (s_boost_time != 0 && s_id != -1) {
                s_showBoost = true;
            } else {
                s_showBoost = false;
            }

            for (int i = 0; i < ps_list.length; i++) {
                if (ps_list[i] != null && ps_list[i].active && (s_id != i || s_showBoost)) {
                    ps_list[i].updateParticles();
                }
            }

            // Swinging targets advance by their step. One that passes its end angle (above it when
            // stepping up, below when stepping down) is deactivated, frees its side for the next
            // spawn and stops its particles.
            for (int i = 0; i < tar.length; i++) {
                if (tar[i][8] == 1 && tar[i][0] != 0) {
                    tar[i][7] += tar[i][2];

                    if (tar[i][2] > 0) {
                        if (tar[i][7] > tar[i][12]) {
                            tar[i][0] = 0;
                            releaseSide(tar[i][13]);
                            if (tar[i][14] == 1) {
                                ps_list[tar[i][15]].active = false;
                                tar[i][14] = 0;
                            }
                        }
                    } else if (tar[i][7] < tar[i][12]) {
                        tar[i][0] = 0;
                        releaseSide(tar[i][13]);
                        if (tar[i][14] == 1) {
                            ps_list[tar[i][15]].active = false;
                            tar[i][14] = 0;
                        }
                    }
                }
            }

            // The hand animation updates every frame; the figure and the hook logic run only while
            // fewer than five are stacked and the game is not over.
            tran_hand.update(delta);
            if (s_stacked < 5 && !isGameOver()) {
                tran_fig.update(delta);

                if (s_mov != 0) {
                    switch (s_mov) {
                        case 1: {
                            // Each extension update tests every active, unstacked target against
                            // the hand, and the first within s_catch_r decides the result. A bomb
                            // only marks the touch and leaves the bomb swinging. Any other target
                            // is set to status 0, frees its side and goes into the first empty
                            // s_caught slot.
                            s_attack = 0;
                            boolean bomb = false;
                            for (int n = 0; n < tar.length; n++) {
                                if (tar[n][8] == 2 || tar[n][0] == 0) {
                                    continue;
                                }

                                int tar_x = tar[n][3] + (GameUtil.cos(tar[n][7]) * tar[n][5] / 2 >> 10);
                                int tar_y = tar[n][4] + (GameUtil.sin(tar[n][7]) * tar[n][5] / 2 >> 10);

                                if (GameUtil.sqrt(
                                        (s_hand_x - tar_x) * (s_hand_x - tar_x) +
                                                (s_hand_y - tar_y) * (s_hand_y - tar_y)) < s_catch_r) {
                                    if (tar[n][14] == 1) {
                                        s_attack = 2;
                                        stat_poison++;
                                    } else {
                                        if (tar[n][1] == 9) {
                                            s_attack = 0;
                                            stat_bomb++;
                                            s_catch = true;
                                            s_boost_time = 0;
                                            bomb = true;
                                            break;
                                        }
                                        s_attack = 1;
                                    }

                                    tar[n][8] = 0;
                                    releaseSide(tar[n][13]);
                                    for (int slot = 0; slot < s_caught.length; slot++) {
                                        if (s_caught[slot] == -1) {
                                            s_caught[slot] = tar[n][17];
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }

                            // Any touch switches to retraction before this update's extension, so
                            // the rope starts back from the length at which it touched.
                            if (bomb || s_attack > 0) {
                                s_mov = 2;
                                break;
                            }

                            if (s_boost_time > 0) {
                                s_mov_len += ATK_EXTEND2;
                            } else {
                                s_mov_len += ATK_EXTEND;
                            }
                            // A full-length miss counts in stat_miss and ends the boost.
                            if (s_mov_len > ROPE_MAX_LENGTH) {
                                stat_miss++;
                                s_boost_time = 0;
                                s_mov_len = ROPE_MAX_LENGTH;
                                s_mov = 2;
                            }
                            break;
                        }

                        case 2:
                            // s_attack picks the retraction speed, so a poisoned catch comes back
                            // three times as fast as a miss.
                            switch (s_attack) {
                                case 0:
                                    s_mov_len -= ATK_RETRACT0;
                                    break;
                                case 1:
                                    s_mov_len -= ATK_RETRACT1;
                                    break;
                                case 2:
                                    s_mov_len -= ATK_RETRACT2;
                                    break;
                                default:
                                    break;
                            }

                            // A catch retraction pulls the rope down to eight per stacked item (0
                            // with none, 32 with four) before the catch is stacked; state 3 then
                            // grows it back.
                            if (s_mov_len <= s_stacked << 3) {
                                s_mov = 3;
                                tran_fig.setIndex(11, 0, true);
                                collectHits();
                                clearSlots();
                            }

                            // After a miss or bomb the retraction stops at the rest length 150
                            // instead. s_caught holds nothing then, so collectHits adds nothing.
                            if (s_attack == 0 && s_mov_len <= HOOK_MIN_LENGTH) {
                                s_mov_len = HOOK_MIN_LENGTH;
                                s_mov = 3;
                                tran_fig.setIndex(11, 0, true);
                                collectHits();
                                clearSlots();
                            }
                            break;

                        // Regrows the rope and clamps it at 150 before returning to aiming. From
                        // 0, unboosted, that takes six updates: 30, 60, 90, 120, 150, then 180
                        // clamped.
                        case 3:
                            if (s_boost_time > 0) {
                                s_mov_len += ATK_EXTEND2;
                            } else {
                                s_mov_len += ATK_EXTEND;
                            }
                            if (s_mov_len > HOOK_MIN_LENGTH) {
                                s_mov_len = HOOK_MIN_LENGTH;
                                s_mov = 0;
                            }
                            break;

                        default:
                            break;
                    }
                } else {
                    // Key 16 launches from wherever the sweep is, and the key state is cleared
                    // right after.
                    if (GameUtil.isKeyHeld(16)) {
                        stat_launch++;
                        s_mov = 1;
                        GameUtil.clearKeys();
                        tran_fig.setIndex(12, 0, true);
                        s_catch = false;
                    }
                    if (s_ang_d > 0 && s_angle > s_ang_max) {
                        s_angle = s_ang_max;
                        s_ang_d = -s_ang_d;
                    } else if (s_ang_d < 0 && s_angle < s_ang_min) {
                        s_angle = s_ang_min;
                        s_ang_d = -s_ang_d;
                    }
                    s_angle += s_ang_d;
                }
            }

            // The round ends at five stacked or when the engine reports game over, and the result
            // is set only once. The exit test reads as (result ready and key 16 held) or skip
            // requested.
            if (s_stacked >= 5 || isGameOver()) {
                if (!hasResult()) {
                    setResult(rankForScore(computeScore()));
                }

                if (isResultReady() && GameUtil.isKeyHeld(16) || isSkipRequested()) {
                    return nextState(finish(true));
                }
                return STAY;
            }
        }
        return STAY;
    }

    public final void release() {
        // Frees layer 43, variant 0, which all three tile layers and the particle sprites were set
        // to use.
        GameUtil.releaseLayer(43, 0);

        for (int i = 0; i < ps_list.length; i++) {
            if (ps_list[i] != null) {
                ps_list[i].clear();
                ps_list[i] = null;
            }
        }

        // drop_layer is the same object as tran_bkg, so clearing it only drops a reference.
        if (drop_layer != null) {
            drop_layer = null;
        }
        if (drop_type != null) {
            drop_type = null;
        }

        tran_bkg = null;
        tran_hand = null;
        tran_fig = null;
    }

    public final void setSoundLevel(int level) {
        GameUtil.setSoundLevel(level);
    }

    /**
     * Fills the first inactive row, so one call spawns at most one target. Nothing spawns when all
     * ten rows are active or five items are stacked.
     */
    private void spawnTarget(int type, int side) {
        if (s_stacked >= 5) {
            return;
        }

        for (int n = 0; n < tar.length; n++) {
            if (tar[n][0] != 0) {
                continue;
            }
            tar[n][0] = 1;
            tar[n][8] = 1;
            tar[n][1] = type;

            tar[n][6] = GameUtil.random(0, 33554432);

            // Ids come from tick, which paint also increments, so each id is larger than the last
            // and collectHits can find a row after paint's sort has moved it.
            tar[n][17] = tick++;
            // Kind 4 gets draw order 100, so once sorted it is drawn after the other targets.
            if (type == 4) {
                tar[n][16] = 100;
            } else {
                tar[n][16] = 0;
            }
            boolean poison = GameUtil.random(0, 10) <= 3;
            // Bombs are never poisoned, so touching one cannot count as a poisoned catch.
            if (type == 9) {
                poison = false;
            }
            switch (side) {
                case 1:
                    tar[n][3] = PATH_X;
                    tar[n][4] = PATH_Y;
                    tar[n][5] = PATH_W;
                    tar[n][7] = PATH_A;
                    tar[n][11] = PATH_A;
                    tar[n][12] = PATH_B;
                    tar[n][13] = 1;

                    // The sign of the step follows the direction from the start to the end angle;
                    // the centre arc runs from 139 down to 41, so its step is -PATH_SPEED.
                    if (PATH_A > PATH_B)
                        tar[n][2] = -PATH_SPEED;
                    else
                        tar[n][2] = PATH_SPEED;
                    break;

                case 2:
                    tar[n][3] = LEFT_X;
                    tar[n][4] = LEFT_Y;
                    tar[n][5] = LEFT_W;
                    tar[n][7] = LEFT_A;
                    tar[n][11] = LEFT_A;
                    tar[n][12] = LEFT_B;
                    tar[n][13] = 2;

                    if (LEFT_A > LEFT_B)
                        tar[n][2] = -LEFT_SPEED;
                    else
                        tar[n][2] = LEFT_SPEED;
                    break;

                case 3:
                    tar[n][3] = RIGHT_X;
                    tar[n][4] = RIGHT_Y;
                    tar[n][5] = RIGHT_W;
                    tar[n][7] = RIGHT_A;
                    tar[n][11] = RIGHT_A;
                    tar[n][12] = RIGHT_B;
                    tar[n][13] = 3;

                    if (RIGHT_A > RIGHT_B)
                        tar[n][2] = -RIGHT_SPEED;
                    else
                        tar[n][2] = RIGHT_SPEED;
                    break;

                default:
                    break;
            }

            // Emitted once the side has set the arc, so the particles start at this target's arc.
            if (poison) {
                tar[n][14] = 1;
                // The particle system's zIndex is stored in column 15 and used as its ps_list
                // index whenever it is moved or stopped.
                ParticleSystem p = acquireParticles();
                p.emitRandom(tar[n][3], tar[n][4], 6, 10, 20,
                        0, 360, 10, 10, false);
                tar[n][15] = p.zIndex;
            } else {
                tar[n][14] = 0;
            }

            // poisoned targets swing twice as fast
            if (poison) {
                tar[n][2] <<= 1;
            }
            break;
        }
    }

    private int pickTargetType() {
        int kind;
        int roll;

        // kinds above type_max become bombs (9), kept only with bomb_chance percent
        do {
            kind = GameUtil.random(type_min, type_rand_max);

            if (kind > type_max) {
                kind = 9;
            }

            // A bomb draw is kept only when roll is at most bomb_chance; any other kind ends the
            // loop at once. On difficulty 1 or 2, kind 2 is the only non-bomb kind.
            roll = GameUtil.random(0, 101);
        } while (kind == 9 && roll > bomb_chance);

        return kind;
    }

    private void drawHud(Graphics g) {
        // Draws tile 10 at the origin over the scene.
        tran_bkg.setIndex(10, 0, false);
        tran_bkg.setTranslation(0, 0);
        tran_bkg.paint(g);
    }

    private void clearSlots() {
        // -1 marks an empty slot; there are four slots, although one extension queues at most one
        // catch.
        for (int i = 0; i < s_caught.length; i++) {
            s_caught[i] = -1;
        }
    }

    private void collectHits() {
        // Moves each queued catch onto the stack. It finds the row by id, crosses its kind off the
        // first matching wanted entry, parks the row as status 2 at the stack position and records
        // it in dropped. For a poisoned catch it swaps the target's particles for the boost
        // effect.
        int row = 0;
        for (int i = 0; i < s_caught.length; i++) {
            if (-1 != s_caught[i]) {
                for (int n = 0; n < tar.length; n++) {
                    if (tar[n][17] == s_caught[i]) {
                        row = n;
                        break;
                    }
                }

                int kind = tar[row][1];
                // With wanted kinds {2, 2, 3, 3, 4}, a second kind-2 catch crosses off the second
                // 2, while a third matches nothing and leaves type_remain_cnt unchanged.
                for (int u = 0; u < sub_type.length; u++) {
                    if (sub_type[u] == kind) {
                        type_remain_cnt--;
                        sub_type[u] = -1;
                        break;
                    }
                }

                tar[row][3] = HOOK_SPAWN_X;
                // Each stacked item sits eight pixels above the last. STACK_Y is HOOK_SPAWN_Y - 8 =
                // 220 - 8 = 212, so the stack runs 212, 204, 196 and upward.
                tar[row][4] = STACK_Y - (s_stacked << 3);
                tar[row][5] = 0;
                tar[row][2] = 0;
                // Adding 4 picks the stacked tile, so kind 2 becomes tile 6, kind 3 tile 7 and
                // kind 4 tile 8.
                tar[row][1] += 4;
                tar[row][7] = 0;
                tar[row][8] = 2;

                dropped[drop_c][0] = HOOK_SPAWN_X;
                dropped[drop_c][1] = STACK_Y - (s_stacked << 3);
                dropped[drop_c][2] = tar[row][1];

                drop_c++;
                s_stacked++;

                // Later stacked rows get a larger draw order, so paint's sort moves them after
                // earlier ones.
                tar[row][16] += s_stacked;

                if (tar[row][14] == 1) {
                    ps_list[tar[row][15]].active = false;
                    tar[row][14] = 0;
                    // The first poisoned catch takes a particle system for the boost effect near
                    // the hand; later ones only move it there again.
                    if (s_id == -1) {
                        s_id = acquireParticles().zIndex;
                        ps_list[s_id].emitPath(s_hand_x - 40, s_hand_y - 20, 80,
                                30, 10, 10, 40, false);
                    } else {
                        ps_list[s_id].setOffset(s_hand_x - 40, s_hand_y - 20);
                    }
                    s_boost_time = 1;
                }

                // The fifth stacked item starts a final particle burst below the hand and stops
                // processing any further queued catches.
                if (s_stacked >= 5) {
                    acquireParticles().emitRandom(s_hand_x, s_hand_y + 80, 10,
                            100, 110, 240, 300, 0, 0, false);
                    return;
                }
            }
        }
    }

    private void drawTile(Graphics g, int x, int y, int code) {
        // Codes 1 to 9 select the tile of the same index; any other code paints with whatever tile
        // index tran_bkg already holds.
        switch (code) {
            case 1:
                tran_bkg.setIndex(1, 0, false);
                break;
            case 2:
                tran_bkg.setIndex(2, 0, false);
                break;

            case 3:
                tran_bkg.setIndex(3, 0, false);
                break;

            case 4:
                tran_bkg.setIndex(4, 0, false);
                break;

            case 5:
                tran_bkg.setIndex(5, 0, false);
                break;
            case 6:
                tran_bkg.setIndex(6, 0, false);
                break;

            case 7:
                tran_bkg.setIndex(7, 0, false);
                break;
            case 8:
                tran_bkg.setIndex(8, 0, false);
                break;

            case 9:
                tran_bkg.setIndex(9, 0, false);
                break;
            default:
                break;
        }
        tran_bkg.setTranslation(x, y);
        tran_bkg.paint(g);
    }

    private void releaseSide(int side) {
        // Lowers the live count of a side so its timer can spawn there again; side 0 or any
        // unknown side changes nothing.
        switch (side) {
            case 1:
                tar_c_1--;
                break;
            case 2:
                tar_c_2--;
                break;
            case 3:
                tar_c_3--;
                break;
            default:
                break;
        }
    }

    private ParticleSystem acquireParticles() {
        // Marks the first inactive system active and returns it, or returns null when all ten are
        // active.
        for (int i = 0; i < ps_list.length; i++) {
            if (ps_list[i] != null && !ps_list[i].active) {
                ps_list[i].active = true;
                return ps_list[i];
            }
        }
        return null;
    }

    private int computeScore() {
        // Example: five stacked, one wanted kind left, two misses, one bomb and three poisoned
        // catches gives 100 - 15 = 85, then 85 - 10 - 20 + 3 = 58, which is passed to clampScore.
        int score = 100;

        if (5 != s_stacked) {
            score -= 20;
        }
        if (type_remain_cnt <= 0) {
            score += 10;
        } else {
            score -= type_remain_cnt * 15;
        }
        int total = score - stat_miss * 5 - stat_bomb * 20 + stat_poison;

        return clampScore(total);
    }
}
