/*
 * Runs a horizontally scrolling, wrap-around carousel of Dialog pages, with an optional second row
 * of layer items that moves with it and arrow sprites drawn over it, all held in static state.
 * Setup goes through initSprite for each of the stepCount load steps, then setPages, which calls
 * setFrame on both arrow sprites, then setItemSize, which reads pageCount to derive minPos and
 * wrapRange. Each frame, handleKey feeds presses and releases, update advances posX toward
 * targetPos, wraps it across the strip's ends and recomputes the current page, and the paint
 * methods draw from posX. release disposes the pages and arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Page i, counted from 1, rests where posX equals -(i - 1) * pageSize, so posX rising shows
 * earlier pages and posX falling shows later ones.
 */
public final class PageCarousel {
    /**
     * Speeds are in position units per 1000 units of delta, since each move is speed * delta /
     * 1000. They scale with screen width but have floors: a 240-wide screen gives 400, 500 and 600
     * for these three, a 480-wide one gives 480, 600 and 720.
     */
    public static final int baseSpeed = Math.max(GameCanvasScreen.getScreenWidth(), 400);
    public static final int fastSpeed = Math.max(GameCanvasScreen.getScreenWidth() * 500 / 400, 500);
    public static final int fastestSpeed = Math.max(GameCanvasScreen.getScreenWidth() * 600 / 400, 600);
    /**
     * Set to fastSpeed by retarget and by continuous scrolling, to the slide's speed by
     * startSlide, and back to baseSpeed by reset, snapToPage and the end of a move.
     */
    private static int speed;
    /**
     * posX value the current move ends at; update copies it into posX when stepTowardTarget
     * reports arrival. During a move that crosses the wrap it can lie outside the range of page
     * positions.
     */
    private static int targetPos;
    /**
     * Vertical page position set by beginStep and startSlide; stepTowardTarget uses only its size,
     * in the distance test.
     */
    private static int targetY;
    // when set, the pages wrap around from the last one to the first
    private static boolean wrapEnabled;
    /**
     * Set by enableArrows; gates arrow ticking in update and all drawing in paintOverlay.
     */
    private static boolean showArrows;
    /**
     * Arrow placement in paintOverlay: 0 and 1 use arrowFrame's bounds, 2 puts the arrows at the
     * screen edges.
     */
    private static int arrowStyle;
    /**
     * Distance between page rest positions; also the unit for wrapping, page rounding and
     * half-page checks.
     */
    private static int pageSize;
    /**
     * Spacing between layer items in paintLayers, set apart from pageSize.
     */
    private static int spacingX;
    private static int pageOffsetY;
    private static int layerOffsetY;
    /**
     * posX where the current slide started; drives the slow start in stepTowardTarget.
     */
    private static int slideStartPos;
    /**
     * posX at the last half-page or whole-page mark passed; update compares posX with it to detect
     * each crossing and shifts it together with posX when wrapping.
     */
    private static int lastPos;
    private static int posX;
    private static int contentW;
    private static int contentH;
    private static int layerW;
    private static int layerH;
    private static int pageCount;
    /**
     * Page a step or slide started from; retarget and stepTowardTarget use it to recognise moves
     * that cross the wrap.
     */
    private static int anchorItemIdx;
    /**
     * 1-based page nearest posX, recomputed by every update.
     */
    private static int currentItemIdx;
    /**
     * Page seen by the previous update; a difference sets pageChanged.
     */
    private static int prevItemIdx;
    private static boolean moving;
    // 0 idle, 1 single step, 2 continuous scroll, 3 programmatic slide
    private static int state;
    /**
     * Pending flags track whether a key is still down; latched flags allow a new move only after
     * both keys have been released.
     */
    private static boolean moveLeftPending;
    private static boolean moveRightPending;
    private static boolean moveLeftLatched;
    private static boolean moveRightLatched;
    /**
     * 1 while posX rises, 2 while it falls, 0 after reset; it is not cleared when a move ends.
     */
    private static int scrollDir;
    /**
     * Time left, in delta units, before a held key may switch to continuous scrolling; each
     * accepted press sets it to 300.
     */
    private static int autoScrollTimer;
    private static boolean keyHeld;
    private static boolean continuousScroll;
    private static boolean pageChanged;
    /**
     * Rest position of the last page, -(pageCount - 1) * pageSize.
     */
    private static int minPos;
    /**
     * Width of the whole strip, pageCount * pageSize; adding or subtracting it gives posX the same
     * view from across the wrap.
     */
    private static int wrapRange;
    private static Dialog[] primaryItems;
    private static Dialog[] altItems;
    /**
     * Last drawn position of each page and layer item, written only for items that pass the
     * on-screen test.
     */
    private static int[] primaryX;
    private static int[] primaryY;
    private static int[] altX;
    private static int[] altY;
    private static AnimatedSprite arrowFrame;
    private static AnimatedSprite arrowLeft;
    private static AnimatedSprite arrowRight;
    /**
     * Set by initSprite type 3; removes the vertical padding and stops further sprite loading.
     */
    private static boolean arrowsDisabled;
    private static boolean stopAtEnd;
    /**
     * True until the first half page of a step or slide has been passed; after that update checks
     * crossings per whole page.
     */
    private static boolean halfStep;
    /**
     * Number of bands of slow start after a slide begins; 0 turns the slow start off.
     */
    private static int slowdownSteps;
    /**
     * Number of distance bands over which stepTowardTarget ramps speed down: 15 for key steps, 30
     * or 100 for slides.
     */
    private static int easeSteps;
    /**
     * Zero-based destination index used to replace a slide's target once posX wraps; -1 when the
     * slide needs no such swap.
     */
    private static int wrapTargetIdx;

    static {
        // evaluated for the call only; the value is not kept
        Math.max(GameCanvasScreen.getScreenWidth() * 1500 / 400, 1500);
        // targetPos and targetY start at -1 until setPages or a move sets them.
        speed = baseSpeed;
        targetPos = -1;
        targetY = -1;
        slideStartPos = 0;
        lastPos = 0;
        posX = 0;
        state = 0;
        scrollDir = 0;
    }

    public static int getPaddingY() {
        // 4 while arrows are enabled, 0 once initSprite type 3 has run.
        int pad = 0;
        if (!arrowsDisabled) {
            pad += 4;
        }
        return pad;
    }

    public static void initSprite(int type) {
        // Each type loads one asset; once type 3 has disabled arrows every later call does
        // nothing, so arrow sprites requested after it stay null.
        if (!arrowsDisabled) {
            switch (type) {
                case 0:
                    arrowFrame = new AnimatedSprite(AnimatedSprite.getSpriteData(0x50031));
                    return;
                case 1:
                    arrowLeft = new AnimatedSprite(AnimatedSprite.getSpriteData(0x50037));
                    arrowLeft.setFrame(0);
                    return;
                case 2:
                    arrowRight = new AnimatedSprite(AnimatedSprite.getSpriteData(0x5005E));
                    arrowRight.setFrame(0);
                    return;
                case 3:
                    arrowsDisabled = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The load steps that initSprite serves: types 0 to 3.
     */
    public static int stepCount() {
        return 4;
    }

    /**
     * Keeps references to both arrays, sizes the position arrays to match, and takes the content
     * and layer size from the first item of each, which is then used for every item. It starts on
     * page 1 at posX 0 with wrapping on and arrowStyle 2, sets both latches so the first press is
     * accepted, and calls reset to leave the carousel idle.
     */
    public static void setPages(Dialog[] items, Dialog[] altItemsParam) {
        primaryItems = items;
        altItems = altItemsParam;
        if (primaryItems != null) {
            primaryX = new int[primaryItems.length];
            primaryY = new int[primaryItems.length];
        }
        if (altItems != null) {
            altX = new int[altItems.length];
            altY = new int[altItems.length];
        }
        // Requires a non-empty items array.
        pageCount = primaryItems.length;
        contentW = primaryItems[0].width;
        contentH = primaryItems[0].height;
        if (altItems != null) {
            layerW = altItems[0].width;
            layerH = altItems[0].height;
        }
        posX = 0;
        targetPos = 0;
        targetY = 0;
        currentItemIdx = 1;
        anchorItemIdx = 1;
        prevItemIdx = currentItemIdx;
        wrapEnabled = true;
        arrowStyle = 2;
        arrowLeft.setFrame(0);
        arrowRight.setFrame(0);
        moveLeftPending = false;
        moveRightPending = false;
        moveLeftLatched = true;
        moveRightLatched = true;
        reset();
    }

    /**
     * Disposes every page and layer item and drops all arrays, so update, paintPages and
     * paintLayers skip their work until setPages runs again.
     */
    public static void release() {
        if (primaryItems != null) {
            for (int i = 0; i < primaryItems.length; i++) {
                primaryItems[i].dispose();
            }
            primaryItems = null;
        }
        if (altItems != null) {
            for (int i = 0; i < altItems.length; i++) {
                altItems[i].dispose();
            }
            altItems = null;
        }
        if (primaryX != null) {
            primaryX = null;
        }
        if (primaryY != null) {
            primaryY = null;
        }
        if (altX != null) {
            altX = null;
        }
        if (altY != null) {
            altY = null;
        }
    }

    public static boolean isMoving() {
        return moving;
    }

    /**
     * Stops any move where it is, without snapping posX to a page.
     */
    public static void reset() {
        moving = false;
        keyHeld = false;
        continuousScroll = false;
        speed = baseSpeed;
        state = 0;
        scrollDir = 0;
    }

    /**
     * type 0 sets the pending flags and may start a move. type 1 clears them and ends a continuous
     * scroll. Action 52 gives scrollDir 1 (posX rising) and 54 gives scrollDir 2 (posX falling).
     */
    public static void handleKey(int key, int type) {
        int keyAction = GameCanvasScreen.mapGameAction(key);
        if (type == 0) {
            switch (keyAction) {
                case 52:
                    // A press is accepted while idle, in a single step, or in state 2 without
                    // continuous scroll; slides and active continuous scrolls ignore it, and so
                    // does any press made before both keys were released.
                    if ((state == 0 || state == 1 || state == 2 && !continuousScroll) && moveLeftLatched) {
                        boolean canScroll = true;
                        // With wrapping off, page 1 has no page before it.
                        if (!wrapEnabled && currentItemIdx == 1) {
                            canScroll = false;
                        }
                        if (canScroll) {
                            // While moving, a press takes effect only if retarget succeeds. It
                            // still clears the latches either way.
                            if (moving) {
                                if (retarget(1)) {
                                    state = 1;
                                    scrollDir = 1;
                                    moving = true;
                                    keyHeld = true;
                                    autoScrollTimer = 300;
                                    pageChanged = false;
                                }
                            } else {
                                state = 1;
                                scrollDir = 1;
                                // A fresh step picks its target from the page under posX.
                                beginStep();
                                moving = true;
                                keyHeld = true;
                                autoScrollTimer = 300;
                                pageChanged = false;
                            }
                        }
                    }
                    // Recorded even when the move was refused, so the latches stay cleared until
                    // the key is released.
                    moveLeftPending = true;
                    moveLeftLatched = false;
                    moveRightLatched = false;
                    break;
                case 54:
                    if ((state == 0 || state == 1 || state == 2 && !continuousScroll) && moveRightLatched) {
                        boolean canScroll = true;
                        // With wrapping off, the last page has no page after it.
                        if (!wrapEnabled && currentItemIdx == pageCount) {
                            canScroll = false;
                        }
                        if (canScroll) {
                            if (moving) {
                                if (retarget(2)) {
                                    state = 1;
                                    scrollDir = 2;
                                    moving = true;
                                    keyHeld = true;
                                    autoScrollTimer = 300;
                                    pageChanged = false;
                                }
                            } else {
                                state = 1;
                                scrollDir = 2;
                                beginStep();
                                moving = true;
                                keyHeld = true;
                                autoScrollTimer = 300;
                                pageChanged = false;
                            }
                        }
                    }
                    moveRightPending = true;
                    moveLeftLatched = false;
                    moveRightLatched = false;
                    break;
                default:
                    break;
            }
        } else if (type == 1) {
            switch (keyAction) {
                case 52:
                    moveLeftPending = false;
                    keyHeld = false;
                    // Releasing the key that drives a continuous scroll jumps straight to the page
                    // nearest posX; releasing during a single step lets the step finish.
                    if (state == 2 && scrollDir == 1) {
                        continuousScroll = false;
                        snapToPage();
                    }
                    break;
                case 54:
                    moveRightPending = false;
                    keyHeld = false;
                    if (state == 2 && scrollDir == 2) {
                        continuousScroll = false;
                        snapToPage();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final int getState() {
        return state;
    }

    public static final int getDirection() {
        return scrollDir;
    }

    /**
     * Reads pageCount, so it gives the right values only after setPages: 4 pages of size 100 give
     * minPos -300 and wrapRange 400.
     */
    public static void setItemSize(int size) {
        pageSize = size;
        minPos = pagePosition(pageCount);
        wrapRange = pageCount * pageSize;
    }

    public static void setSpacingX(int width) {
        spacingX = width;
    }

    public static final int getPosition() {
        return posX;
    }

    public static void setPageOffsetY(int offset) {
        pageOffsetY = offset;
    }

    public static void setLayerOffsetY(int offset) {
        layerOffsetY = offset;
    }

    public static final void enableWrap() {
        wrapEnabled = true;
    }

    public static int getMinPos() {
        return minPos;
    }

    public static int getWrapRange() {
        return wrapRange;
    }

    public static final void setModeTwo() {
        arrowStyle = 2;
    }

    public static final void enableArrows() {
        showArrows = true;
    }

    /**
     * Per-frame step: restores the latches, promotes a held key to continuous scrolling, moves
     * posX according to state, wraps it across the strip's ends, then rounds posX to the current
     * page and ticks that page's and the arrows' animations. delta scales every move as speed *
     * delta / 1000.
     */
    public static void update(int delta) {
        if (primaryItems != null) {
            // Both latches return only once neither key is pending, that is after both keys are
            // up.
            if ((!moveLeftLatched || !moveRightLatched) && !moveLeftPending && !moveRightPending) {
                moveLeftLatched = true;
                moveRightLatched = true;
            }
            // holding the key past the timer switches to continuous scrolling
            if (moving && keyHeld && (autoScrollTimer > 0 || pageChanged)) {
                autoScrollTimer -= delta;
                // The switch needs both the 300 units spent and a page change seen by an earlier
                // update, since pageChanged is set further down; with the timer spent and no
                // change yet the block is skipped until the page changes.
                if (autoScrollTimer <= 0 && pageChanged) {
                    keyHeld = false;
                    continuousScroll = true;
                    state = 2;
                    speed = fastSpeed;
                }
            }
            if (moving) {
                boolean snapped = false;
                if (state == 1 || state == 3) {
                    snapped = stepTowardTarget(delta);
                } else if (state == 2) {
                    if (continuousScroll) {
                        // Continuous scroll has no target: posX moves freely and is wrapped below,
                        // e.g. at fastSpeed 500 and delta 40 it moves 20 per frame.
                        int snapAmount = speed * delta / 1000;
                        switch (scrollDir) {
                            case 1:
                                posX += snapAmount;
                                break;
                            case 2:
                                posX -= snapAmount;
                                break;
                            default:
                                break;
                        }
                    } else {
                        snapped = stepTowardTarget(delta);
                    }
                }
                // On arrival posX is clamped to targetPos, which removes the last step's
                // overshoot, and the new page's animated items are restarted.
                if (snapped) {
                    anchorItemIdx = currentItemIdx;
                    prevItemIdx = currentItemIdx;
                    posX = targetPos;
                    speed = baseSpeed;
                    state = 0;
                    moving = false;
                    if (primaryItems[currentItemIdx - 1].animated) {
                        primaryItems[currentItemIdx - 1].activate();
                    }
                    if (altItems != null && altItems[currentItemIdx - 1].animated) {
                        altItems[currentItemIdx - 1].activate();
                    }
                } else if (state == 1) {
                    // Single-step wrap check: once posX passes half a page from lastPos it tests
                    // whether it crossed an end of the strip.
                    if (halfStep) {
                        switch (scrollDir) {
                            case 1:
                                if (posX >= lastPos + (pageSize >> 1)) {
                                    lastPos += pageSize >> 1;
                                    // countHidden is -1 once posX >= 0, i.e. past page 1 toward
                                    // the wrapped last page; subtracting wrapRange shows the same
                                    // view from the strip's end. With 4 pages of 100, posX 50
                                    // becomes -350, where the last page is drawn at the same spot
                                    // its wrapped copy was.
                                    if (countHidden() == -1) {
                                        posX -= wrapRange;
                                        lastPos -= wrapRange;
                                        // The target becomes the last page unless a retarget has
                                        // already aimed at the page before it.
                                        if (targetPos != pagePosition(pageCount - 1)) {
                                            targetPos = -(pageCount - 1) * pageSize;
                                        }
                                    }
                                    halfStep = false;
                                }
                                break;
                            case 2:
                                if (posX <= lastPos - (pageSize >> 1)) {
                                    lastPos -= pageSize >> 1;
                                    // countHidden is pageCount - 1 once posX falls below minPos;
                                    // adding wrapRange moves the view to just before page 1. With
                                    // 4 pages of 100, posX -350 becomes 50.
                                    if (countHidden() == pageCount - 1) {
                                        posX = wrapRange + posX;
                                        lastPos = wrapRange + lastPos;
                                        // The target becomes page 1 unless a retarget has aimed at
                                        // page 2.
                                        if (targetPos != pagePosition(2)) {
                                            targetPos = 0 * pageSize;
                                        }
                                    }
                                    halfStep = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (state == 2) {
                    // State 2 wraps the same way, checking the first half page and then each whole
                    // page from lastPos; the target is rewritten only when not scrolling
                    // continuously, since a continuous scroll has none.
                    switch (scrollDir) {
                        case 1:
                            if (halfStep) {
                                if (posX >= lastPos + (pageSize >> 1)) {
                                    lastPos += pageSize >> 1;
                                    if (countHidden() == -1) {
                                        posX -= wrapRange;
                                        lastPos -= wrapRange;
                                        if (!continuousScroll) {
                                            targetPos = -(pageCount - 1) * pageSize;
                                        }
                                    }
                                    halfStep = false;
                                }
                                break;
                            }
                            if (posX >= lastPos + pageSize) {
                                lastPos += pageSize;
                                if (countHidden() == -1) {
                                    posX -= wrapRange;
                                    lastPos -= wrapRange;
                                    if (!continuousScroll) {
                                        targetPos = -(pageCount - 1) * pageSize;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (halfStep) {
                                if (posX <= lastPos - (pageSize >> 1)) {
                                    lastPos -= pageSize >> 1;
                                    if (countHidden() == pageCount - 1) {
                                        posX = wrapRange + posX;
                                        lastPos = wrapRange + lastPos;
                                        if (!continuousScroll) {
                                            targetPos = 0 * pageSize;
                                        }
                                    }
                                    halfStep = false;
                                }
                                break;
                            }
                            if (posX <= lastPos - pageSize) {
                                lastPos -= pageSize;
                                if (countHidden() == pageCount - 1) {
                                    posX = wrapRange + posX;
                                    lastPos = wrapRange + lastPos;
                                    if (!continuousScroll) {
                                        targetPos = 0 * pageSize;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (state == 3) {
                    // Slides wrap the same way but rewrite the target from wrapTargetIdx, which
                    // startSlide sets for destinations reached through the wrap.
                    switch (scrollDir) {
                        case 1:
                            if (halfStep) {
                                if (posX >= lastPos + (pageSize >> 1)) {
                                    lastPos += pageSize >> 1;
                                    if (countHidden() == -1) {
                                        posX -= wrapRange;
                                        lastPos -= wrapRange;
                                        // While wrapTargetIdx is -1 the target is kept.
                                        if (wrapTargetIdx > 0) {
                                            targetPos = -wrapTargetIdx * pageSize;
                                        }
                                    }
                                    halfStep = false;
                                }
                                break;
                            }
                            if (posX >= lastPos + pageSize) {
                                lastPos += pageSize;
                                if (countHidden() == -1) {
                                    posX -= wrapRange;
                                    lastPos -= wrapRange;
                                    if (wrapTargetIdx > 0) {
                                        targetPos = -wrapTargetIdx * pageSize;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (halfStep) {
                                if (posX <= lastPos - (pageSize >> 1)) {
                                    lastPos -= pageSize >> 1;
                                    if (countHidden() == pageCount - 1) {
                                        posX = wrapRange + posX;
                                        lastPos = wrapRange + lastPos;
                                        // A forward slide to page 1 was aimed one page past the
                                        // last page, where page 1's wrapped copy sits; after the
                                        // shift by wrapRange that becomes page 1's rest position
                                        // 0.
                                        if (targetPos == -(pageCount * pageSize)) {
                                            targetPos = 0;
                                        } else {
                                            targetPos = -wrapTargetIdx * pageSize;
                                        }
                                    }
                                    halfStep = false;
                                }
                                break;
                            }
                            if (posX <= lastPos - pageSize) {
                                lastPos -= pageSize;
                                if (countHidden() == pageCount - 1) {
                                    posX = wrapRange + posX;
                                    lastPos = wrapRange + lastPos;
                                    if (targetPos != -(pageCount * pageSize)) {
                                        targetPos = -wrapTargetIdx * pageSize;
                                    } else {
                                        targetPos = 0;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Rounds posX to a page. Once any move has set scrollDir, the half-page shift plus
            // truncating division picks the nearest page: with pageSize 100, posX -240 gives -290
            // / 100 = -2 and page 3, while -250 gives -300 / 100 = -3 and page 4. With scrollDir 0
            // it truncates instead.
            int size = pageSize;
            int effectivePos = posX;
            if (scrollDir == 1 || scrollDir == 2) {
                effectivePos -= size >> 1;
            }
            int item = -(effectivePos / size) + 1;
            // Positions beyond either end map to the page on the other side of the wrap.
            if (item > pageCount) {
                item = 1;
            } else if (item < 1) {
                item = pageCount;
            }
            currentItemIdx = item;
            if (prevItemIdx != currentItemIdx) {
                pageChanged = true;
            }
            prevItemIdx = currentItemIdx;
            int itemIdx = currentItemIdx - 1;
            // Only the current page's animated items are advanced.
            if (primaryItems[itemIdx].animated) {
                primaryItems[itemIdx].update(delta);
            }
            if (altItems != null && altItems[itemIdx].animated) {
                altItems[itemIdx].update(delta);
            }
        }
        if (showArrows) {
            // stopAtEnd is set by setStopAtEnd(true). With it set, an arrow whose mode is 4 is no
            // longer advanced.
            if (stopAtEnd) {
                if (arrowLeft != null && arrowLeft.getMode() != 4) {
                    arrowLeft.tick(delta);
                }
                if (arrowRight != null && arrowRight.getMode() != 4) {
                    arrowRight.tick(delta);
                }
            } else {
                if (arrowLeft != null) {
                    arrowLeft.tick(delta);
                }
                if (arrowRight != null) {
                    arrowRight.tick(delta);
                }
            }
        }
    }

    // number of whole pages scrolled past on the negative side, minus one
    private static int countHidden() {
        int size = pageSize;
        int count = -1;
        // With pageSize 100, posX -150 runs the loop for -150 and -50 and gives 1; any posX >= 0
        // gives -1.
        for (int pos = posX; pos < 0; pos += size) {
            count++;
        }
        return count;
    }

    /**
     * resetArrows puts both arrow sprites back on frame 0, so both must have been loaded.
     */
    public static void setStopAtEnd(boolean stop, boolean resetArrows) {
        if (stop) {
            stopAtEnd = true;
        } else {
            stopAtEnd = false;
        }
        if (resetArrows) {
            arrowLeft.setFrame(0);
            arrowRight.setFrame(0);
        }
    }

    public static boolean isStopAtEnd() {
        return stopAtEnd;
    }

    /**
     * Ends a move at once on currentItemIdx as last rounded by update, with no easing; the idle
     * state and restarted animations match the arrival path in update.
     */
    private static void snapToPage() {
        anchorItemIdx = currentItemIdx;
        prevItemIdx = currentItemIdx;
        posX = pagePosition(currentItemIdx);
        speed = baseSpeed;
        state = 0;
        moving = false;
        if (primaryItems[currentItemIdx - 1].animated) {
            primaryItems[currentItemIdx - 1].activate();
        }
        if (altItems != null && altItems[currentItemIdx - 1].animated) {
            altItems[currentItemIdx - 1].activate();
        }
    }

    /**
     * Advances posX one frame toward targetPos and returns true once the next step would reach or
     * pass it, leaving the final clamp to update. Speed eases down near the target and, for slides
     * at fastestSpeed, near the start; each frame moves at least 1, or 3 in a slide. Moves whose
     * target lies across the wrap get their own branches so the plain reached test does not end
     * them early.
     */
    private static boolean stepTowardTarget(int delta) {
        boolean finished = false;
        int deltaPos = Math.abs(targetPos - posX);
        int deltaY = Math.abs(targetY);
        int minDelta = Math.min(deltaPos, deltaY);
        int distance;
        // approximate distance: max + min * 104 / 256
        if ((distance = Math.max(deltaPos, deltaY) + ((minDelta << 7) - (minDelta << 4) - (minDelta << 3) >> 8)) != 0 && distance >= 0) {
            // Only a zero distance ends the move here; its size is not used further. velocity
            // stays 0 while scrollDir is 0, which makes the method report arrival.
            int velocity = 0;
            if (scrollDir == 1) {
                velocity = speed;
            } else if (scrollDir == 2) {
                velocity = -speed;
            }
            // band is a 64th of the screen width, e.g. 3 on a 240-wide screen.
            int band = GameCanvasScreen.getScreenWidth() >> 1 >> 5;
            int remaining = Math.abs(targetPos - posX);
            boolean keepGoing = true;
            // slow down as the target comes closer
            for (int i = 1; keepGoing && i < easeSteps; i++) {
                // Within band i of the target the speed drops to about i / easeSteps of full: with
                // easeSteps 15 and velocity 400, 400 / 15 is 26, so band 1 leaves 400 - 14 * 26 =
                // 36 and band 14 leaves 374. A remaining distance of exactly 0 matches no band.
                if (remaining <= i * band && remaining > (i - 1) * band) {
                    velocity -= (easeSteps - i) * (velocity / easeSteps);
                    keepGoing = false;
                }
            }
            // a slide also starts slowly near its starting point
            if (keepGoing && state == 3) {
                // slowdownSteps is 0 except for fastestSpeed slides, so this loop runs only then;
                // in band i after the start, velocity becomes i / slowdownSteps of full. The outer
                // bound grows with i, so bands overlap and the smallest matching i wins.
                for (int i = 1; i < slowdownSteps; i++) {
                    if (scrollDir == 2) {
                        int upper = slideStartPos - (i - 1) * band;
                        int lower = slideStartPos - i * band;
                        if (posX <= upper && posX > lower - i * band) {
                            velocity = i * (velocity / slowdownSteps);
                            break;
                        }
                    } else if (scrollDir == 1) {
                        int lower = slideStartPos + (i - 1) * band;
                        int upper = slideStartPos + i * band;
                        if (posX >= lower && posX < upper + i * band) {
                            velocity = i * (velocity / slowdownSteps);
                            break;
                        }
                    }
                }
            }
            if (velocity != 0) {
                // With delta 40 and velocity 36 the step is 1440 / 1000 = 1.
                int step = velocity * delta / 1000;
                if (state == 3) {
                    // Slides never move less than 3 per frame and other moves never less than 1,
                    // so easing cannot stall short of the target.
                    if (step == 0 || Math.abs(step) < 3) {
                        if (scrollDir == 1) {
                            step = 3;
                        } else if (scrollDir == 2) {
                            step = -3;
                        }
                    }
                } else if (step == 0 || Math.abs(step) < 1) {
                    if (scrollDir == 1) {
                        step = 1;
                    } else if (scrollDir == 2) {
                        step = -1;
                    }
                }
                if (scrollDir == 1) {
                    // Move from page 1, or a retarget from page 2 or the last page, toward the
                    // last page through the wrap: once posX passes half a page it jumps back by
                    // wrapRange. This branch never reports arrival; it hands over once
                    // currentItemIdx reaches pageCount.
                    if (targetPos == minPos && (anchorItemIdx == 2 || anchorItemIdx == 1 || anchorItemIdx == pageCount) && currentItemIdx != pageCount) {
                        if (posX >= pageSize >> 1) {
                            posX -= wrapRange;
                        }
                        posX += step;
                        return finished;
                    }
                    // Retarget from page 1 to the page before the last: while posX is still
                    // positive it has not wrapped yet, so the plain comparison would end the move
                    // at once.
                    if (targetPos == pagePosition(pageCount - 1) && anchorItemIdx == 1) {
                        if (posX > 0) {
                            posX += step;
                            return finished;
                        }
                        if (posX + step < targetPos) {
                            posX += step;
                            return finished;
                        }
                    } else if (posX + step < targetPos) {
                        posX += step;
                        return finished;
                    }
                } else {
                    if (scrollDir != 2) {
                        return finished;
                    }
                    // Mirror case toward page 1 from near the last page through the wrap, adding
                    // wrapRange once posX is half a page below minPos.
                    if (targetPos == 0 && (anchorItemIdx == pageCount - 1 || anchorItemIdx == pageCount || anchorItemIdx == 1) && currentItemIdx != 1) {
                        posX += step;
                        if (posX <= minPos - (pageSize >> 1)) {
                            posX = wrapRange + posX;
                        }
                        return finished;
                    }
                    // Mirror of the retarget to page 2 from the last page: keep moving while posX
                    // is still below minPos.
                    if (targetPos == pagePosition(2) && anchorItemIdx == pageCount) {
                        if (posX < minPos) {
                            posX += step;
                            return finished;
                        }
                        if (posX + step > targetPos) {
                            posX += step;
                            return finished;
                        }
                    } else if (posX + step > targetPos) {
                        posX += step;
                        return finished;
                    }
                }
            }
            // Reached when the next step would reach or pass the target or velocity is 0; update
            // then clamps posX to targetPos.
            return true;
        }
        finished = true;
        return finished;
    }

    /**
     * Rest posX of a 1-based page, e.g. page 3 with pageSize 100 gives -200.
     */
    public static int pagePosition(int itemIdx) {
        return -(itemIdx - 1) * pageSize;
    }

    /**
     * Starts a single step. The page is found by counting pages down to posX, so a posX between
     * pages counts as the later one: with pageSize 100, posX -150 gives page 3. Direction 1 aims
     * at the previous page and direction 2 at the next, with page 1 going to minPos and the last
     * page going to 0 through the wrap. It also arms the half-page check from the current posX.
     */
    private static void beginStep() {
        currentItemIdx = 1;
        for (int dragOffset = 0; dragOffset > posX; dragOffset -= pageSize) {
            currentItemIdx++;
        }
        easeSteps = 15;
        anchorItemIdx = currentItemIdx;
        prevItemIdx = currentItemIdx;
        lastPos = posX;
        halfStep = true;
        switch (scrollDir) {
            case 1:
                if (currentItemIdx == 1) {
                    targetPos = minPos;
                } else {
                    targetPos = -(currentItemIdx - 1 - 1) * pageSize;
                }
                break;
            case 2:
                if (currentItemIdx == pageCount) {
                    targetPos = 0;
                } else {
                    targetPos = -(currentItemIdx + 1 - 1) * pageSize;
                }
                break;
            default:
                break;
        }
        targetY = 0 + GameCanvasScreen.getScreenHeight() / 2 - contentH / 2 + pageOffsetY;
    }

    /**
     * Handles a press that arrives mid-move and returns whether it changed the target; handleKey
     * ignores the press on false. Each direction tries four cases in order: extending a wrap move
     * one page further, pulling a move in the wrap zone back to its start page, extending a
     * same-direction step by one page at fastSpeed, and reversing a step at baseSpeed to the page
     * it left.
     */
    private static boolean retarget(int direction) {
        boolean retargeted = false;
        easeSteps = 15;
        switch (direction) {
            case 1:
                // Already heading from page 1 or the last page to the last page through the wrap:
                // aim one page further, at the page before the last.
                if ((anchorItemIdx == 1 || anchorItemIdx == pageCount) && targetPos == minPos) {
                    retargeted = true;
                    speed = fastSpeed;
                    targetPos = pagePosition(pageCount - 1);
                } else if (anchorItemIdx == pageCount && (posX < minPos || posX > 0)) {
                    retargeted = true;
                    speed = baseSpeed;
                    targetPos = minPos;
                } else if (targetPos > posX && posX > targetPos - pageSize) {
                    retargeted = true;
                    speed = fastSpeed;
                    // Moving from page 2 toward page 1, one page more wraps round to the last
                    // page.
                    if (anchorItemIdx == 2 && posX > pagePosition(2)) {
                        targetPos = minPos;
                    } else if (halfStep) {
                        targetPos = -(currentItemIdx - 2 - 1) * pageSize;
                    } else {
                        targetPos = -(currentItemIdx - 1 - 1) * pageSize;
                        anchorItemIdx = currentItemIdx;
                        prevItemIdx = currentItemIdx;
                        lastPos = posX;
                        halfStep = true;
                    }
                } else if (targetPos < posX && posX < targetPos + pageSize) {
                    retargeted = true;
                    speed = baseSpeed;
                    if (halfStep) {
                        targetPos = -(currentItemIdx - 1) * pageSize;
                    } else {
                        targetPos = -(currentItemIdx - 1 - 1) * pageSize;
                        anchorItemIdx = currentItemIdx;
                        prevItemIdx = currentItemIdx;
                        lastPos = posX;
                        halfStep = true;
                    }
                }
                break;
            case 2:
                // Mirror cases for direction 2, with page 1 and the last page swapped.
                if ((anchorItemIdx == pageCount || anchorItemIdx == 1) && targetPos == 0) {
                    retargeted = true;
                    speed = fastSpeed;
                    targetPos = pagePosition(2);
                } else if (anchorItemIdx == 1 && (posX < minPos || posX > 0)) {
                    retargeted = true;
                    speed = baseSpeed;
                    targetPos = 0;
                } else if (targetPos < posX && posX < targetPos + pageSize) {
                    retargeted = true;
                    speed = fastSpeed;
                    if (anchorItemIdx == pageCount - 1 && posX < pagePosition(pageCount - 1)) {
                        targetPos = 0;
                    } else if (halfStep) {
                        targetPos = -(currentItemIdx + 2 - 1) * pageSize;
                    } else {
                        targetPos = -(currentItemIdx + 1 - 1) * pageSize;
                        anchorItemIdx = currentItemIdx;
                        prevItemIdx = currentItemIdx;
                        lastPos = posX;
                        halfStep = true;
                    }
                } else if (targetPos > posX && posX > targetPos - pageSize) {
                    retargeted = true;
                    speed = baseSpeed;
                    if (halfStep) {
                        targetPos = -(currentItemIdx - 1) * pageSize;
                    } else {
                        targetPos = -(currentItemIdx + 1 - 1) * pageSize;
                        anchorItemIdx = currentItemIdx;
                        prevItemIdx = currentItemIdx;
                        lastPos = posX;
                        halfStep = true;
                    }
                }
                break;
            default:
                break;
        }
        return retargeted;
    }

    /**
     * fromItem and toItem are 1-based pages. forward true moves posX down and false moves it up.
     * slideSpeed is used directly as the speed. The carousel jumps to fromItem at once and enters
     * state 3.
     */
    public static void startSlide(int fromItem, int toItem, int slideSpeed, boolean forward) {
        if (forward) {
            scrollDir = 2;
        } else {
            scrollDir = 1;
        }
        currentItemIdx = fromItem;
        anchorItemIdx = fromItem;
        prevItemIdx = currentItemIdx;
        // posX jumps to fromItem, and lastPos and slideStartPos start there.
        lastPos = posX = -(fromItem - 1) * pageSize;
        slideStartPos = posX;
        wrapTargetIdx = -1;
        targetPos = -((toItem - 1) * pageSize);
        // Moving backward to a later page goes through the wrap: the target starts positive,
        // beyond page 1, and update replaces it with the page's own position once posX wraps.
        if (scrollDir == 1) {
            if (toItem > fromItem) {
                wrapTargetIdx = toItem - 1;
                targetPos = -targetPos;
            }
        } else if (scrollDir == 2) {
            // Forward to page 1 aims one page past the last page, where page 1's wrapped copy
            // sits; forward to an earlier page aims beyond the strip's end. Both targets are
            // replaced in update when posX wraps.
            if (toItem == 1) {
                targetPos = -(pageCount * pageSize);
            } else if (toItem < fromItem) {
                wrapTargetIdx = toItem - 1;
                targetPos = -((pageCount - 1 + (fromItem - 1)) * pageSize);
            }
        }
        targetY = 0 + GameCanvasScreen.getScreenHeight() / 2 - contentH / 2 + pageOffsetY;
        speed = slideSpeed;
        // A slideSpeed matching none of the three speeds keeps slowdownSteps and easeSteps from the
        // previous call. Only fastestSpeed gets a slow start.
        if (slideSpeed == baseSpeed) {
            slowdownSteps = 0;
            easeSteps = 30;
        } else if (speed == fastSpeed) {
            slowdownSteps = 0;
            easeSteps = 30;
        } else if (speed == fastestSpeed) {
            slowdownSteps = 70;
            easeSteps = 100;
        }
        // State 3 makes handleKey ignore presses until the slide arrives.
        state = 3;
        moving = true;
        halfStep = true;
    }

    /**
     * page is 0-based: page 2 makes page 3 current and sets posX to -2 * pageSize. It leaves state
     * and moving untouched.
     */
    public static void jumpToPage(int page) {
        anchorItemIdx = currentItemIdx = page + 1;
        prevItemIdx = currentItemIdx;
        posX = -page * pageSize;
    }

    /**
     * Draws each page centred on screen, shifted by posX plus its index times pageSize, skipping
     * any that lie more than one content size off screen.
     */
    public static void paintPages(Graphics graphics) {
        if (primaryItems != null) {
            int screenW = GameCanvasScreen.getScreenWidth();
            int screenH = GameCanvasScreen.getScreenHeight();
            int offset = posX;
            for (int idx = 0; idx < pageCount; idx++) {
                int baseItemX = idx * pageSize + screenW / 2 - contentW / 2;
                int itemY = 0 + screenH / 2 - contentH / 2 + pageOffsetY;
                int itemX;
                // Below minPos page 1 is drawn one wrapRange later, after the last page; above 0
                // the last page is drawn one wrapRange earlier, before page 1. With 4 pages of 100
                // and posX 50, the last page lands 300 - 350 = -50 from its centred spot.
                if (idx == 0 && posX < minPos) {
                    offset = posX + wrapRange;
                    itemX = baseItemX + offset;
                } else if (idx == pageCount - 1 && posX > 0) {
                    offset = wrapRange - posX;
                    itemX = baseItemX - offset;
                } else {
                    offset = posX;
                    itemX = baseItemX + offset;
                }
                if (itemX > -contentW && itemX < screenW + contentW && itemY > -contentH && itemY < screenH + contentH) {
                    primaryItems[idx].paintAt(graphics, itemX, itemY);
                    // Positions are recorded only for drawn pages, so entries for skipped pages
                    // keep older values.
                    primaryX[idx] = itemX;
                    primaryY[idx] = itemY;
                }
            }
            // draw the wrapped neighbour next to the first or last page
            if (wrapEnabled) {
                // offset is whatever the loop's last pass left; on page 1 the last page is drawn
                // one page left of page 1, and on the last page page 1 is drawn one page right of
                // it.
                if (currentItemIdx == 1) {
                    int itemX = -1 * pageSize + screenW / 2 - contentW / 2;
                    int itemY = 0 + screenH / 2 - contentH / 2 + pageOffsetY;
                    if ((itemX += offset) > -contentW && itemX < screenW + contentW && itemY > -contentH && itemY < screenH + contentH) {
                        primaryItems[pageCount - 1].paintAt(graphics, itemX, itemY);
                    }
                } else if (currentItemIdx == pageCount) {
                    int itemX = pageCount * pageSize + screenW / 2 - contentW / 2;
                    int itemY = 0 + screenH / 2 - contentH / 2 + pageOffsetY;
                    if ((itemX += offset) > -contentW && itemX < screenW + contentW && itemY > -contentH && itemY < screenH + contentH) {
                        primaryItems[0].paintAt(graphics, itemX, itemY);
                    }
                }
            }
        }
    }

    /**
     * Same layout as paintPages for the layer items, moved by the same posX but spaced by spacingX
     * and sized and offset by the layer fields. With spacingX equal to pageSize each layer item
     * sits centred when its page does.
     */
    public static void paintLayers(Graphics graphics) {
        if (altItems != null) {
            int screenW = GameCanvasScreen.getScreenWidth();
            int screenH = GameCanvasScreen.getScreenHeight();
            int offset = posX;
            for (int idx = 0; idx < pageCount; idx++) {
                int baseItemX = idx * spacingX + screenW / 2 - layerW / 2;
                int itemY = 0 + screenH / 2 - layerH / 2 + layerOffsetY;
                int itemX;
                if (idx == 0 && posX < minPos) {
                    offset = posX + wrapRange;
                    itemX = baseItemX + offset;
                } else if (idx == pageCount - 1 && posX > 0) {
                    offset = wrapRange - posX;
                    itemX = baseItemX - offset;
                } else {
                    offset = posX;
                    itemX = baseItemX + offset;
                }
                if (itemX > -layerW && itemX < screenW + layerW && itemY > -layerH && itemY < screenH + layerH) {
                    altItems[idx].paintAt(graphics, itemX, itemY);
                    altX[idx] = itemX;
                    altY[idx] = itemY;
                }
            }
            if (wrapEnabled) {
                if (currentItemIdx == 1) {
                    int itemX = -1 * spacingX + screenW / 2 - layerW / 2;
                    int itemY = 0 + screenH / 2 - layerH / 2 + layerOffsetY;
                    if ((itemX += offset) > -layerW && itemX < screenW + layerW && itemY > -layerH && itemY < screenH + layerH) {
                        altItems[pageCount - 1].paintAt(graphics, itemX, itemY);
                    }
                } else if (currentItemIdx == pageCount) {
                    int itemX = pageCount * spacingX + screenW / 2 - layerW / 2;
                    int itemY = 0 + screenH / 2 - layerH / 2 + layerOffsetY;
                    if ((itemX += offset) > -layerW && itemX < screenW + layerW && itemY > -layerH && itemY < screenH + layerH) {
                        altItems[0].paintAt(graphics, itemX, itemY);
                    }
                }
            }
        }
    }

    public static int getCurrentPage() {
        return currentItemIdx;
    }

    public static int getPageCount() {
        return pageCount;
    }

    /**
     * centered draws both arrows at the left and right screen edges, vertically centred, whatever
     * the state. Otherwise arrows show only while idle or in a single step, so they are hidden
     * during continuous scrolls and slides.
     */
    public static void paintOverlay(Graphics graphics, boolean centered) {
        if (showArrows) {
            if (centered) {
                arrowLeft.draw(graphics, 0 * arrowLeft.getWidth(), (GameCanvasScreen.getScreenHeight() >> 1) - (arrowLeft.getHeight() >> 1));
                arrowRight.draw(graphics, GameCanvasScreen.getScreenWidth() - 1 * arrowRight.getWidth(), (GameCanvasScreen.getScreenHeight() >> 1) - (arrowRight.getHeight() >> 1));
                return;
            }
            if (state == 0 || state == 1) {
                Rect bounds = null;
                // Styles 0 and 1 place the arrows inside arrowFrame's first bounds rectangle;
                // style 2 needs no bounds.
                switch (arrowStyle) {
                    case 0:
                        bounds = arrowFrame.getBounds(0);
                        break;
                    case 1:
                        bounds = arrowFrame.getBounds(0);
                        break;
                    default:
                        break;
                }

                boolean showLeft = false;
                boolean showRight = false;
                // With wrapping on both arrows always show; without it page 1 hides the left arrow
                // and the last page hides the right.
                if (wrapEnabled) {
                    showLeft = true;
                    showRight = true;
                } else {
                    if (currentItemIdx > 1) {
                        showLeft = true;
                    }
                    if (currentItemIdx < pageCount) {
                        showRight = true;
                    }
                }

                if (showLeft) {
                    // Style 0 uses the rectangle's top corners and style 1 its bottom corners.
                    switch (arrowStyle) {
                        case 0:
                            arrowLeft.draw(graphics, bounds.x, bounds.y);
                            break;
                        case 1:
                            arrowLeft.draw(graphics, bounds.x, bounds.y + bounds.height - arrowLeft.getHeight());
                            break;
                        case 2: {
                            int arrowX = 0 * arrowLeft.getWidth();
                            int arrowY = (GameCanvasScreen.getScreenHeight() >> 1) - (arrowLeft.getHeight() >> 1);
                            arrowLeft.draw(graphics, arrowX, arrowY);
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (showRight) {
                    switch (arrowStyle) {
                        case 0:
                            arrowRight.draw(graphics, bounds.x + bounds.width - arrowRight.getWidth(), bounds.y);
                            return;
                        case 1:
                            arrowRight.draw(graphics, bounds.x + bounds.width - arrowRight.getWidth(), bounds.y + bounds.height - arrowRight.getHeight());
                            return;
                        case 2: {
                            int arrowX = GameCanvasScreen.getScreenWidth() - 1 * arrowRight.getWidth();
                            int arrowY = (GameCanvasScreen.getScreenHeight() >> 1) - (arrowRight.getHeight() >> 1);
                            arrowRight.draw(graphics, arrowX, arrowY);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
