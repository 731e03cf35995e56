/*
 * Runs a table-driven menu system: each MENU_TABLE row is an item, and its parent column picks the
 * menu it appears in. setMenuType gathers the rows of the current menu into visibleIndices. update
 * reads GameScreen.lastKey, moves the selection or scroll position, and turns the chosen row into
 * an action code that drives GameScreen2 and GameScreen. Choosing a row that has a submenu saves
 * the current menu, selection and scroll in a five-slot stack, which restoreSlot pops. render
 * draws one of three layouts by the selected row's flags: an item list, a scrolling text panel or
 * a text box. layoutItems must run after the strings and images are loaded and before update or
 * render, because it creates itemFlags, labels and the wrapped text that both read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel
{
    /**
     * Only sets up the slot stack and the margins; itemFlags, labels and the wrapped text stay
     * null until layoutItems runs. The 11 and 3 pixel margins inset the scrolling panel's text
     * from the edges of menuImages[4].
     */
    public MenuPanel(GameScreen baseCanvas, GameScreen2 gameController)
    {
        canvas = baseCanvas;
        screen = gameController;
        // A slotActive value of 0 marks a free slot, which works because every menu number in
        // MENU_TABLE is at least 1.
        slotActive = new int[5];
        slotIndex = new int[5];
        slotScroll = new int[5];
        for(int i = 0; i < 5; i++)
        {
            slotActive[i] = 0;
            slotIndex[i] = 0;
            slotScroll[i] = 0;
        }

        // Holds at most 12 rows, so no menu may list more than 12 entries; menu 1 has 11.
        visibleIndices = new int[12];
        marginLeft = 11;
        marginRight = 11;
        marginTop = 3;
        marginBottom = 3;
    }

    /**
     * Handles one key per call and always clears GameScreen.keyDown afterwards. The first switch
     * turns the key into an action code, with 0 meaning none, and the second switch carries it
     * out. Code 1, the action of rows that only open a submenu, returns before the second switch.
     */
    public final void update()
    {
        byte action = 0;
        // The selected row's flags decide how keys behave: bit 4 marks a scrolling panel, bit 0x20
        // a text box, and neither bit a plain item list.
        int flags = itemFlags[visibleIndices[selected]];
        switch(GameScreen.lastKey)
        {
        case -6:
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM5:
            // In a quick game the item opening submenu 13 skips that menu and takes the next
            // row's action. Row {2,12,1,13} is followed by {13,59,7,0}, giving action 7.
            int row = visibleIndices[selected];
            // With canvas.activated set, the row that opens menu 20 shows the full-version info.
            // actionCode is not called, so menu 20 is not pushed and action stays 0.
            if(canvas.activated && MENU_TABLE[row][3] == 20)
            {
                System.out.println("-- purchase");
                ThePooh.instance.showFullVersionInfo();
            } else
            if(screen.quickGame && MENU_TABLE[row][3] == 13)
                action = (byte)MENU_TABLE[row + 1][2];
            else
                action = actionCode();
            // On the high-score panel just after a new score, selecting also closes the panel;
            // restoreSlot resets newHighScoreIndex to -1.
            if((flags & 4) != 0 && screen.newHighScoreIndex != -1)
                restoreSlot();
            break;

        case -7:
            // In menus 1 and 2 Back leaves everything unchanged, since the inner test always holds
            // inside this case.
            if(menuType == 1 || menuType == 2)
            {
                if(GameScreen.lastKey == -7)
                    break;
            }
            // Text boxes close on Back, and scrolling panels only when screen.rightSoftKey is
            // set. With no saved menu to pop, Back opens confirmation menu 13 from menu 2, or 12
            // otherwise.
            if((flags & 0x20) != 0)
                restoreSlot();
            else
            if((flags & 4) != 0)
            {
                if(screen.rightSoftKey != -1)
                    restoreSlot();
            } else
            if(!resetScrollAndRestore())
                if(menuType == 2)
                    pushSlot((byte)13, (byte)1);
                else
                    pushSlot((byte)12, (byte)1);
            break;

        // Up and down move the selection on item lists, or step scrollTarget by one line on a
        // panel.
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            scrollDown();
            break;

        case Canvas.UP:
        case Canvas.KEY_NUM2:
            scrollUp();
            break;

        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
            if((flags & 0x20) != 0)
                action = 9;
            break;
        }
        GameScreen.keyDown = false;
        if(1 == action)
            return;
        switch(action)
        {
        case 2:
            GameScreen.soundOn = !GameScreen.soundOn;
            // Replacing the flags with 8 or 16 picks the suffix drawItems appends, strings[21] for
            // on and strings[22] for off, and clears any other bit on that row.
            itemFlags[visibleIndices[selected]] = GameScreen.soundOn ? 8 : 16;
            // The new setting is saved through canvas.saveState(1) before the sound is stopped or
            // sound 8 is queued.
            canvas.saveState((byte)1);
            if(!GameScreen.soundOn)
                screen.sound.stopSound();
            else
                screen.sound.queueSound(8);
            break;

        case 4:
            screen.state = 2;
            screen.startQuickGame();
            screen.sound.stopSound();
            break;

        case 5:
            // serviceRepaints finishes any pending paint before state 2 is loaded and the saved
            // level is rebuilt.
            screen.waitForFrame(true);
            canvas.serviceRepaints();
            canvas.loadState((byte)2);
            screen.state = 2;
            screen.loadLevel(screen.level);
            break;

        case 6:
            screen.waitForFrame(true);
            canvas.serviceRepaints();
            // Result screens and the world intro are rebuilt before state returns to previousState.
            if(screen.previousState == 10 || screen.previousState == 6 || screen.previousState == 9)
                screen.showMessage(screen.previousState);
            else
            if(screen.previousState == 7)
                screen.showWorldIntro();
            screen.state = screen.previousState;
            screen.sound.stopSound();
            break;

        // Returns to menu 1 and loads state 2. The continue item (menu 1, action 5) gets flag 1
        // exactly when level is 0.
        case 7:
            resetScrollAndRestore();
            setMenuType((byte)1);
            canvas.loadState((byte)2);
            setFlags(1, 5, screen.level != 0 ? 0 : 1);
            screen.quickGame = false;
            screen.levelCleared = false;
            break;

        case 8:
            // Setting canvas.stopped is the whole effect of action 8, the action of the text box
            // in menu 12.
            canvas.stopped = true;
            break;

        case 10:
            screen.startTutorial();
            break;

        case 11:
            // For row {1,38,11,18}, actionCode has already pushed text box 18. When the continue
            // item is disabled (level 0), the game starts at once. Otherwise text box 18 stays
            // open, and its action 12 starts the game.
            if((findFlags(1, 5) & 1) != 0)
                screen.startNewGame();
            break;

        case 12:
            screen.startNewGame();
            break;

        case 14:
            // Text box 16 is closed before the scores are reset, so the reset happens on return to
            // the menu that opened it.
            restoreSlot();
            screen.resetHighScores();
            break;

        case 16:
            resetScrollAndRestore();
            break;

        case 18:
            openWapPage();
            break;

        case 13:
        case 15:
        case 17:
        default:
            break;
        }
    }

    private static void openWapPage()
    {
        ThePooh.instance.openWapPage();
    }

    /**
     * Derives the list geometry from the images. The list starts a tenth of the screen in and
     * below splashImages[0], and it is as wide as menuImages[1] and four of its rows tall. On a
     * 240-pixel-wide screen areaX is 24. The method then builds the per-row flags, labels and
     * wrapped text, applies the starting flags and opens menu 1.
     */
    final void layoutItems()
    {
        areaX = GameScreen.screenWidth / 10;
        areaY = screen.splashImages[0].getHeight();
        rowHeight = screen.menuImages[1].getHeight();
        areaHeight = rowHeight * 4;
        areaWidth = screen.menuImages[1].getWidth();
        innerWidth = screen.menuImages[4].getWidth();
        innerHeight = screen.menuImages[4].getHeight();
        disabledIconWidth = screen.menuImages[2].getWidth();
        itemIconWidth = screen.menuImages[0].getWidth();
        int total = 0;
        // Counts the rows before the terminating row whose parent is 0. For the table shown that
        // is 36, so total becomes 37.
        while(0 != MENU_TABLE[total][0]) 
            total++;
        // One extra slot past the counted rows holds strings[86], shown in a text box when
        // levelCleared is set.
        if(0 != ++total)
        {
            itemFlags = new int[total];
            labels = new String[total];
            wrappedLines = new String[total][];
            lineCounts = new int[total];
            // Stops before the last slot, which is filled after the loop.
            for(int i = 0; i < total - 1; i++)
            {
                int v = MENU_TABLE[i][4];
                itemFlags[i] = v;
                if(MENU_TABLE[i][1] > 0)
                {
                    String str = canvas.strings[MENU_TABLE[i][1]];
                    // For string 8, the first '#' is replaced by canvas.version.
                    if(MENU_TABLE[i][1] == 8)
                    {
                        int idx = str.indexOf("#");
                        str = str.substring(0, idx) + canvas.version + str.substring(idx + 1);
                    }
                    labels[i] = str;
                } else
                {
                    labels[i] = null;
                }
                // A scrolling panel with no label is menu 14's list, given five lines to match
                // drawPanel. Panels with text wrap to the inner width less both margins, e.g.
                // 150 - 11 - 11 = 128 pixels.
                if((v & 4) != 0 && labels[i] != null)
                {
                    wrappedLines[i] = GameScreen.wrapText(labels[i], screen.smallFont, innerWidth - marginRight - marginLeft);
                    lineCounts[i] = wrappedLines[i].length;
                } else
                if((v & 4) != 0 && labels[i] == null)
                    lineCounts[i] = 5;
                else
                if((v & 0x20) != 0)
                {
                    // Text boxes wrap to 60% of the screen width, which is 144 pixels on a
                    // 240-pixel screen.
                    wrappedLines[i] = GameScreen.wrapText(labels[i], screen.smallFont, (GameScreen.screenWidth * 60) / 100);
                    lineCounts[i] = wrappedLines[i].length;
                } else
                {
                    wrappedLines[i] = null;
                    lineCounts[i] = 0;
                }
            }

        }
        itemTotal = total;
        labels[total - 1] = canvas.strings[86];
        wrappedLines[total - 1] = GameScreen.wrapText(labels[total - 1], screen.smallFont, (GameScreen.screenWidth * 60) / 100);
        lineCounts[total - 1] = wrappedLines[total - 1].length;
        // The sound item gets its on (8) or off (16) suffix, and the continue item is disabled (1)
        // at level 0. The action-17 item is hidden (2) when wapEnabled is false. setMenuType runs
        // last so the first selection skips these rows.
        setFlags(3, 2, GameScreen.soundOn ? 8 : 16);
        setFlags(1, 5, screen.level != 0 ? 0 : 1);
        setFlags(1, 17, ThePooh.instance.wapEnabled ? 0 : 2);
        setMenuType((byte)1);
    }

    /**
     * Empties the menu stack, so Back no longer returns to any saved menu.
     */
    final void clearSlots()
    {
        for(int i = 0; i < 5; i++)
        {
            slotActive[i] = 0;
            slotIndex[i] = 0;
            slotScroll[i] = 0;
        }

    }

    /**
     * Pops the most recent slot, the highest index in use, since pushSlot fills slots from 0
     * upward. setMenuType recomputes the visible rows, and then selected and scrollOffset are
     * overwritten with the saved values. Returns false when the stack is empty.
     */
    private boolean restoreSlot()
    {
        for(int i = 4; i >= 0; i--)
            if(slotActive[i] != 0)
            {
                setMenuType((byte)slotActive[i]);
                selected = slotIndex[i];
                slotIndex[i] = 0;
                slotActive[i] = 0;
                scrollOffset = slotScroll[i];
                slotScroll[i] = 0;
                if(screen.newHighScoreIndex != -1)
                    screen.newHighScoreIndex = -1;
                return true;
            }

        return false;
    }

    /**
     * Saves the current menu in the first free slot and opens newMenu. The saved position is
     * selected, except when savedId is not 1; then it is the position of the visible row whose
     * action is savedId. When all five slots are in use, nothing is saved and the menu stays the
     * same.
     */
    final void pushSlot(byte newMenu, byte savedId)
    {
        for(int i = 0; i < 5; i++)
        {
            if(slotActive[i] != 0)
                continue;
            int row = selected;
            if(savedId != 1)
            {
                for(int j = 0; j < visibleCount; j++)
                {
                    int mi = visibleIndices[j];
                    if(MENU_TABLE[mi][0] != menuType || MENU_TABLE[mi][2] != savedId)
                        continue;
                    row = j;
                    break;
                }

            }
            slotIndex[i] = row;
            slotActive[i] = menuType;
            slotScroll[i] = scrollOffset;
            // Scroll state is zeroed so the new menu starts at its top; restoreSlot brings back
            // only scrollOffset.
            scrollOffset = scrollPos = scrollTarget = 0;
            setMenuType(newMenu);
            // Text-box menus get a text box inset by 10%. On 240x320 that is x 24, y 32, size
            // 192x240, with textY 48.
            if((itemFlags[visibleIndices[selected]] & 0x20) != 0)
            {
                screen.textBoxX = (GameScreen.screenWidth * 10) / 100;
                screen.textBoxY = (GameScreen.screenHeight * 10) / 100;
                screen.textBoxWidth = (GameScreen.screenWidth * 80) / 100;
                screen.textBoxHeight = (GameScreen.screenHeight * 75) / 100;
                screen.textY = (screen.textBoxHeight * 20) / 100;
                screen.scroll = 0;
                screen.maxScroll = 0;
            }
            return;
        }

    }

    /**
     * Clears only the target, so render still moves a panel's scrollPos back toward 0 over the
     * next frames.
     */
    private boolean resetScrollAndRestore()
    {
        scrollTarget = 0;
        return restoreSlot();
    }

    /**
     * Rebuilds visibleIndices from the rows whose parent is newType, in table order, and counts
     * the rows flagged 2 as hidden. The selection goes to the first row with neither flag 1 nor
     * flag 2, or to 0 when there is none.
     */
    final void setMenuType(byte newType)
    {
        menuType = newType;
        int count = 0;
        for(int i = 0; i < itemFlags.length; i++)
            if(MENU_TABLE[i][0] == newType)
                visibleIndices[count++] = i;

        // Without canvas.activated, menu 1 drops its last row, the one that opens menu 20.
        if(menuType == 1 && !canvas.activated)
            count--;
        visibleCount = count;
        hiddenCount = 0;
        for(int j = 0; j < visibleCount; j++)
        {
            if((itemFlags[visibleIndices[j]] & 2) != 0)
                hiddenCount++;
        }

        for(int k = 0; k < visibleCount; k++)
        {
            int f;
            if(((f = itemFlags[visibleIndices[k]]) & 2) == 0 && (f & 1) == 0)
            {
                selected = k;
                return;
            }
        }

        selected = 0;
    }

    /**
     * Returns the flags of the first row in menu with this action, or 0 when no row matches.
     */
    private int findFlags(int menu, int action)
    {
        for(int i = 0; i < itemFlags.length; i++)
            if(MENU_TABLE[i][0] == menu && MENU_TABLE[i][2] == action)
                return itemFlags[i];

        return 0;
    }

    /**
     * Sets the flags of every row in menu with this action code. Nothing changes when no row
     * matches.
     */
    final void setFlags(int menu, int action, int flags)
    {
        for(int i = 0; i < itemFlags.length; i++)
            if(MENU_TABLE[i][0] == menu && MENU_TABLE[i][2] == action)
                itemFlags[i] = flags;

    }

    /**
     * Finds the title for the current menu: the label of the item that opened it, taken from the
     * top slot's parent menu and saved position. That position counts the parent's rows in table
     * order, which matches the order of visibleIndices. Returns "" when no slot is in use.
     */
    private String currentLabel()
    {
        for(int i = 4; i >= 0; i--)
        {
            if(slotActive[i] == 0)
                continue;
            int o = slotIndex[i];
            int c = 0;
            for(int j = 0; j < labels.length; j++)
            {
                if(MENU_TABLE[j][0] != slotActive[i])
                    continue;
                if(c == o)
                    return labels[j];
                c++;
            }

        }

        return "";
    }

    /**
     * Each frame draws the background, then a title for menus other than 1 unless a text box is
     * showing, then one of the three layouts, then the soft keys. Each call also moves scrollPos 4
     * pixels toward scrollTarget, so panel scrolling is animated across frames.
     */
    public final void render()
    {
        GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.currentGraphics.setColor(0x5FB35D);
        GameScreen.currentGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if(menuType == 1)
            screen.drawBackground(true);
        else
        {
            screen.drawBackground(false);
            if((itemFlags[visibleIndices[selected]] & 0x20) == 0)
            {
                GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.currentGraphics.setFont(screen.largeFont);
                GameScreen.currentGraphics.setColor(0x2B484E);
                int tx = GameScreen.screenWidth >> 1;
                // The title is centred in the band above the list, which is as tall as
                // splashImages[0]; anchor 17 is HCENTER|TOP.
                int ty = (screen.splashImages[0].getHeight() - screen.largeFont.getHeight()) >> 1;
                String lbl = menuType != 2 ? currentLabel() : canvas.strings[80];
                GameScreen2.drawOutlinedText(lbl, tx, ty, 17);
                GameScreen.currentGraphics.setColor(0xFEE440);
                GameScreen.currentGraphics.drawString(lbl, tx, ty, 17);
            }
        }
        // With scrollTarget 18 and scrollPos 0, successive frames give 4, 8, 12 and 16, then 18
        // after clamping.
        if(scrollTarget > scrollPos)
        {
            scrollPos += 4;
            if(scrollPos > scrollTarget)
                scrollPos = scrollTarget;
        } else if(scrollTarget < scrollPos)
        {
            scrollPos -= 4;
            if(scrollPos < scrollTarget)
                scrollPos = scrollTarget;
        }
        int fl = itemFlags[visibleIndices[selected]];
        if((fl & 4) != 0)
        {
            GameScreen.currentGraphics.drawImage(screen.menuImages[4], areaX, areaY, 20);
            GameScreen.currentGraphics.drawImage(screen.menuImages[3], areaX + ((areaWidth - itemIconWidth) >> 1), areaY - screen.menuImages[3].getHeight(), 20);
            // The clip is set to the panel's inner area, but drawPanel resets it before each line,
            // so its own bounds tests keep the text inside.
            GameScreen.currentGraphics.setClip(areaX + marginLeft, areaY + marginTop, (innerWidth - marginLeft) - marginRight, (innerHeight - marginTop) - marginBottom);
            drawPanel();
        } else
        if((fl & 0x20) != 0)
        {
            int row = visibleIndices[selected];
            screen.textLines = wrappedLines[row];
            if(screen.levelCleared)
                screen.textLines = wrappedLines[itemTotal - 1];
            screen.visibleLines = screen.textLines.length;
            screen.drawRoundedBox(screen.textBoxX, screen.textBoxY, screen.textBoxWidth, screen.textBoxHeight);
            screen.drawText();
        } else
        {
            GameScreen.currentGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
            drawItems();
        }
        GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.currentGraphics.setColor(0xFFFF00);
        GameScreen.currentGraphics.setFont(screen.smallFont);
        // Soft keys by layout: a text box gets 23 and 24, and a panel with no new score gets -1
        // and 10. A panel after a new score gets 61 and -1, and an item list gets 13, with 10 only
        // outside menus 1 and 2.
        if((fl & 0x20) != 0)
            screen.drawSoftKeys(23, 24);
        else
        if((fl & 4) != 0 && screen.newHighScoreIndex == -1)
            screen.drawSoftKeys(-1, 10);
        else
        if((fl & 4) != 0 && screen.newHighScoreIndex != -1)
            screen.drawSoftKeys(61, -1);
        else
            screen.drawSoftKeys(13, menuType != 1 && menuType != 2 ? 10 : -1);
    }

    /**
     * Each panel line is drawn at y = marginTop + i * fontHeight - scrollPos, relative to areaY.
     * Lines above marginTop are skipped, and the first line past the bottom ends the loop. Each
     * case sets a flag that draws the up arrow (menuImages[6]) or the down arrow (menuImages[5]).
     */
    private void drawPanel()
    {
        boolean above = false;
        boolean below = false;
        int row = visibleIndices[selected];
        if(MENU_TABLE[visibleIndices[selected]][0] != 14)
        {
            GameScreen.currentGraphics.setColor(0xFEEE7F);
            GameScreen.currentGraphics.setFont(screen.smallFont);
            int ly = -screen.smallFont.getHeight();
            for(int i = 0; i < lineCounts[row]; i++)
            {
                ly += screen.smallFont.getHeight();
                int lx = innerWidth >> 1;
                int y;
                if((y = (marginTop + ly) - scrollPos) < marginTop)
                {
                    above = true;
                    continue;
                }
                if(y + screen.smallFont.getHeight() > innerHeight - marginBottom)
                {
                    below = true;
                    break;
                }
                GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.currentGraphics.drawString(wrappedLines[row][i], areaX + lx, areaY + y, 17);
            }

        } else
        {
            // Menu 14 draws five high-score entries 15 pixels lower, with the one at
            // newHighScoreIndex in red.
            int ly = -screen.smallFont.getHeight();
            for(int i = 0; i < 5; i++)
            {
                ly += screen.smallFont.getHeight();
                int y;
                if((y = ((marginTop + ly) - scrollPos) + 15) < marginTop)
                {
                    above = true;
                    continue;
                }
                if((y + screen.smallFont.getHeight()) - 15 > innerHeight - marginBottom)
                {
                    below = true;
                    break;
                }
                // Entries are left-anchored (20) at half of innerWidth - marginRight - 60. With
                // innerWidth 150 that is (139 - 60) >> 1 = 39.
                int lx = (innerWidth - marginRight) - 60 >> 1;
                GameScreen.currentGraphics.setFont(screen.smallFont);
                if(screen.newHighScoreIndex != i)
                    GameScreen.currentGraphics.setColor(0xFEEE7F);
                else
                    GameScreen.currentGraphics.setColor(0xFF0000);
                GameScreen.currentGraphics.drawString(" " + (i + 1) + ".  " + screen.highScores[i], areaX + lx, areaY + y, 20);
            }

        }
        if(above)
        {
            GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.currentGraphics.drawImage(screen.menuImages[6], areaX + ((innerWidth - screen.menuImages[6].getWidth()) >> 1), (areaY - screen.menuImages[6].getHeight()) - marginTop, 20);
        }
        if(below)
        {
            GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.currentGraphics.drawImage(screen.menuImages[5], areaX + ((innerWidth - screen.menuImages[5].getWidth()) >> 1), areaY + areaHeight + marginTop, 20);
        }
    }

    /**
     * Each row takes step pixels, the larger of rowHeight and the large font's height. Rows hidden
     * by flag 2, and the Purchase row without activation, take no space, because they are skipped
     * before drawY advances.
     */
    private void drawItems()
    {
        int step;
        int largeHeight;
        largeHeight = screen.largeFont.getHeight();
        step = largeHeight <= rowHeight ? rowHeight : largeHeight;
        int top = selected * step;
        // Moves the selection up by the hidden rows when it is near the end of the list. With
        // visibleCount 10, hiddenCount 1 and selected 8, 8 + 1 + 1 >= 10, so top becomes 7 * step.
        if(selected + hiddenCount + 1 >= visibleCount)
            top -= hiddenCount * step;
        int bottom = top + step;
        int baseY = areaY;
        GameScreen.currentGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
        // The fit test counts hidden rows too. When everything fits the list is centred
        // vertically; otherwise both arrows are drawn.
        if(visibleCount * step <= areaHeight)
        {
            // The shift applies to the whole difference: with areaHeight 120 and three rows of 30,
            // baseY becomes areaY + 15.
            baseY += areaHeight - (visibleCount * step) >> 1;
        } else
        {
            GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.currentGraphics.drawImage(screen.menuImages[6], areaX + (areaWidth >> 1), (areaY - screen.menuImages[6].getHeight()) - marginTop, 17);
            GameScreen.currentGraphics.drawImage(screen.menuImages[5], areaX + (areaWidth >> 1), areaY + areaHeight + marginTop, 17);
        }
        // scrollOffset moves just enough to keep the selected row inside the area. With step 30,
        // area 120 and selected 5, top is 150 and bottom 180, so scrollOffset becomes 60.
        if(bottom - scrollOffset > areaHeight)
            scrollOffset = bottom - areaHeight;
        if(top - scrollOffset < 0)
            scrollOffset = top;
        int drawY = baseY - scrollOffset;
        int x = largeHeight - rowHeight;
        // iconPad and textPad centre the shorter of icon and text within the row. With rowHeight
        // 30 and font height 20, iconPad is 0 and textPad is 5.
        int iconPad = 0 <= x >> 1 ? x >> 1 : 0;
        x = rowHeight - largeHeight;
        int textPad = 0 <= x >> 1 ? x >> 1 : 0;
        for(int i = 0; i < visibleCount; i++)
        {
            int flg = itemFlags[visibleIndices[i]];
            String lbl;
            if((lbl = labels[visibleIndices[i]]).equals("Purchase") && !canvas.activated)
                continue;
            if((flg & 2) != 0)
                continue;
            String suffix = "";
            int suffixWidth = 0;
            if((flg & 8) != 0)
            {
                suffix = canvas.strings[21];
                suffixWidth = screen.largeFont.stringWidth(suffix);
            }
            // When both 8 and 0x10 are set, the 0x10 suffix wins.
            if((flg & 0x10) != 0)
            {
                suffix = canvas.strings[22];
                suffixWidth = screen.largeFont.stringWidth(suffix);
            }
            int labelWidth = screen.largeFont.stringWidth(lbl);
            // Label and suffix are centred together across areaWidth.
            int textX = areaX + ((areaWidth - labelWidth) - suffixWidth >> 1);
            // The first row also draws menuImages[3] just above it, pinned to the top of the area
            // once the row scrolls past it.
            if(i == 0)
            {
                GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if(drawY + iconPad >= areaY)
                    GameScreen.currentGraphics.drawImage(screen.menuImages[3], areaX + ((areaWidth - itemIconWidth) >> 1), (drawY + iconPad) - screen.menuImages[3].getHeight(), 20);
                else
                    GameScreen.currentGraphics.drawImage(screen.menuImages[3], areaX + ((areaWidth - itemIconWidth) >> 1), areaY - screen.menuImages[3].getHeight(), 20);
            }
            // The row image is drawn only when the row's top, and the point rowHeight - 4 pixels
            // below it, both lie inside the area.
            if(drawY >= areaY && drawY + rowHeight - 4 < areaY + areaHeight)
            {
                if(i == selected)
                {
                    GameScreen.currentGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
                    GameScreen.currentGraphics.drawImage(screen.menuImages[1], areaX, drawY + iconPad, 20);
                } else
                if((flg & 1) != 0)
                {
                    GameScreen.currentGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
                    int disabledIconX = 0 > (areaWidth - disabledIconWidth) >> 1 ? 0 : (areaWidth - disabledIconWidth) >> 1;
                    GameScreen.currentGraphics.drawImage(screen.menuImages[2], areaX + disabledIconX, drawY + iconPad, 20);
                } else
                {
                    GameScreen.currentGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
                    int itemIconX = 0 > (areaWidth - itemIconWidth) >> 1 ? 0 : (areaWidth - itemIconWidth) >> 1;
                    GameScreen.currentGraphics.drawImage(screen.menuImages[0], areaX + itemIconX, drawY + iconPad, 20);
                }
            }
            // Text colour: grey for disabled rows (flag 1), light yellow for the selection, orange
            // otherwise.
            if((flg & 1) != 0)
                GameScreen.currentGraphics.setColor(0xB0B0B0);
            else
            if(i == selected)
                GameScreen.currentGraphics.setColor(0xF9ED6B);
            else
                GameScreen.currentGraphics.setColor(0xFBA93E);
            if(drawY >= areaY && drawY < areaY + areaHeight)
            {
                GameScreen.currentGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
                GameScreen.currentGraphics.setFont(screen.largeFont);
                GameScreen.currentGraphics.drawString(lbl, textX, drawY + textPad, 20);
                if(suffix != "")
                    GameScreen.currentGraphics.drawString(suffix, textX + labelWidth, drawY + textPad, 20);
            }
            drawY += step;
        }

        GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Pushes the selected row's submenu when column 3 is nonzero and returns the row's action
     * column. Returns 1, meaning no action, for an empty menu.
     */
    private byte actionCode()
    {
        if(visibleCount > 0)
        {
            int row = visibleIndices[selected];
            if(0 != MENU_TABLE[row][3])
                pushSlot((byte)MENU_TABLE[row][3], (byte)1);
            return (byte)MENU_TABLE[row][2];
        }
        return 1;
    }

    /**
     * On a panel, moves scrollTarget down one line, capped at max = lines * fontHeight -
     * (areaHeight - marginTop - marginBottom). Ten 12-pixel lines with areaHeight 120 give 120 -
     * 114 = 6, so the target goes from 0 to 6. On a list, steps forward with wrap-around past rows
     * flagged 1 or 2, trying each row at most once. Returns false if no row qualifies.
     */
    private boolean scrollDown()
    {
        if((itemFlags[visibleIndices[selected]] & 4) != 0)
        {
            int max;
            if((max = (lineCounts[visibleIndices[selected]] * screen.smallFont.getHeight()) - ((areaHeight - marginTop) - marginBottom)) > 0)
            {
                scrollTarget += screen.smallFont.getHeight();
                if(scrollTarget > max)
                    scrollTarget = max;
            }
            return true;
        }
        for(int i = 0; i < visibleCount; i++)
        {
            selected++;
            if(selected >= visibleCount)
                selected = 0;
            int f;
            if(((f = itemFlags[visibleIndices[selected]]) & 2) != 0)
                continue;
            if((f & 1) != 0)
                continue;
            return true;
        }

        return false;
    }

    /**
     * Mirrors scrollDown: the panel target moves up one line, stopping at 0, and the list
     * selection steps back, wrapping from 0 to visibleCount - 1.
     */
    private boolean scrollUp()
    {
        if((itemFlags[visibleIndices[selected]] & 4) != 0)
        {
            scrollTarget -= screen.smallFont.getHeight();
            if(scrollTarget < 0)
                scrollTarget = 0;
            return true;
        }
        for(int i = 0; i < visibleCount; i++)
        {
            selected = (selected != 0 ? selected : visibleCount) - 1;
            int f;
            if(((f = itemFlags[visibleIndices[selected]]) & 2) != 0)
                continue;
            if((f & 1) != 0)
                continue;
            return true;
        }

        return false;
    }

    // Each row: parent menu, string index, action code, submenu to open, item flags.
    static final int[][] MENU_TABLE = {
        {
            1, 19, 10, 0, 64
        }, {
            1, 1, 4, 0, 64
        }, {
            1, 38, 11, 18, 64
        }, {
            18, 14, 12, 0, 32
        }, {
            1, 2, 5, 0, 64
        }, {
            1, 20, 13, 14, 64
        }, {
            14, 0, 1, 0, 68
        }, {
            1, 3, 1, 3, 64
        }, {
            3, 4, 2, 0, 8
        }, {
            3, 51, 1, 16, 64
        }, {
            16, 79, 14, 0, 32
        }, {
            1, 6, 1, 4, 64
        }, {
            1, 87, 17, 19, 64
        }, {
            19, 88, 18, 0, 32
        }, {
            4, 15, 1, 5, 64
        }, {
            5, 16, 1, 0, 4
        }, {
            4, 49, 1, 15, 64
        }, {
            15, 50, 1, 0, 68
        }, {
            4, 17, 1, 6, 64
        }, {
            6, 18, 1, 0, 4
        }, {
            4, 43, 1, 7, 64
        }, {
            7, 44, 1, 0, 4
        }, {
            4, 45, 1, 8, 64
        }, {
            8, 46, 1, 0, 4
        }, {
            4, 47, 1, 9, 64
        }, {
            9, 48, 1, 0, 68
        }, {
            1, 7, 1, 11, 64
        }, {
            11, 8, 1, 0, 68
        }, {
            1, 9, 1, 12, 64
        }, {
            12, 58, 8, 0, 32
        }, {
            1, 81, 1, 20, 64
        }, {
            2, 11, 6, 0, 64
        }, {
            2, 3, 1, 3, 64
        }, {
            2, 6, 1, 4, 64
        }, {
            2, 12, 1, 13, 64
        }, {
            13, 59, 7, 0, 32
        }, {
            0, 0, 1, 0, 64
        }
    };
    GameScreen canvas;
    private GameScreen2 screen;
    /**
     * Number of slots in the per-row arrays, including the extra last slot.
     */
    int itemTotal;
    /**
     * The menu now shown, matched against MENU_TABLE column 0.
     */
    byte menuType = 0;
    /**
     * Five-slot menu stack: slotActive holds the saved menu number (0 = free), slotIndex the
     * selection and slotScroll the scrollOffset.
     */
    int slotActive[];
    int slotIndex[];
    int slotScroll[];
    int visibleIndices[];
    int visibleCount = 0;
    int selected = 0;
    /**
     * Number of visible rows flagged 2; drawItems uses it to shift the list.
     */
    int hiddenCount = 0;
    /**
     * Per-row flags, started from MENU_TABLE column 4 and changed by setFlags; indexed like
     * MENU_TABLE.
     */
    int itemFlags[];
    String labels[];
    String wrappedLines[][];
    int lineCounts[];
    /**
     * Pixel offset of the item list, kept by drawItems so the selection stays visible.
     */
    int scrollOffset = 0;
    /**
     * Panel scroll in pixels; scrollPos follows scrollTarget by 4 pixels per render.
     */
    int scrollPos = 0;
    int scrollTarget = 0;
    int marginLeft = 0;
    int marginRight = 0;
    int marginTop = 0;
    int marginBottom = 0;
    int areaX = 0;
    int areaY = 0;
    int areaWidth = 0;
    int areaHeight = 0;
    int innerWidth = 0;
    int innerHeight = 0;
    int rowHeight = 0;
    int disabledIconWidth = 0;
    int itemIconWidth = 0;

}
