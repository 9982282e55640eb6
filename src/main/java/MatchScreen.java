/*
 * Runs the game's front-end menus as a numbered state machine. setFrame reads keys each frame,
 * moves a cursor or a car choice, and passes confirm or cancel presses to handleConfirm and
 * handleCancel, which choose the next state through changeState. changeState enters most states at
 * once. For the race start (14), and when leaving intro states 2 and 3, it first runs a 15-frame
 * fade and then calls enterState. enterState rebuilds the layout, header text, entries and hint
 * for the new state, and paint draws them through drawContent, drawFooter and the fade overlay. A
 * Mascot3DManager, supplied through layoutMascot, renders a viewport whose backdrop is cut from
 * the panel image this screen draws, and the player's choices are copied to the midlet when the
 * race starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The isPlaying flag, set by start and cleared by stop or by any hand-over to the midlet, gates
 * both setFrame and most of paint; release drops every reference, and the screen is not stepped or
 * drawn after that.
 */
public final class MatchScreen implements Renderable
{
    /**
     * Extra pixels added to the list column width, indexed by TextResources.getLayoutIndex(). Only
     * layout index 2 widens it, by 10 pixels.
     */
    private static final int[] offsets = new int[]{0, 0, 10, 0, 0, 0, 0, 0};

    /**
     * Holds the player profile and settings that the menus read, and receives the chosen race
     * settings; release sets it to null.
     */
    private GameMidlet        midlet;
    private GameCanvas        canvas;

    // Mascot rendering
    private Mascot3DManager   mascotManager;
    /**
     * A vertical panel tile from createPanelImage. drawContent draws it across the screen below
     * the top bar, and renderMascotImage cuts the mascot backdrop from it, so both are rebuilt
     * together in buildImages and when the intro ends.
     */
    private Image             mascotBackground;

    // UI Background/Graphics
    private Image             blueBar;
    /**
     * Both strips are read as four frames of equal width, and states 30 to 32 show the frame
     * picked by selectedRow.
     */
    private Image             charsImage;
    private Image             crewLogosImage;
    /**
     * Wrapped lines for the read-only text states 2, 11, 12, 13 and 37; updateVisibleCount only
     * uses it while menuItems is null.
     */
    private Vector            listItems;
    /**
     * The line drawn centred in states 26, 27 and 29.
     */
    private String            statusText;
    /**
     * Header lines drawn under the top bar, set by resetScroll, and null in states that have no
     * header text.
     */
    private String[]          description;
    /**
     * Entries of the current menu. In state 16 and states 30 to 32 it holds wrapped text lines,
     * and in state 38 title/value pairs. It is cleared on every state entry except 28.
     */
    private String[]          menuItems;
    /**
     * Text of the scrolling ticker drawn in the strip above the bottom bar.
     */
    private String            hint;
    /**
     * One row of ARGB pixels for the fade overlay; drawFade repeats it on every scanline.
     */
    private int[]             animBuffer;
    /**
     * Each gradient is a one-row pixel strip drawn many times with drawRGB and alpha. This one
     * backs the list panels and the scroll tracks, gradientImage2 backs the 56 px side panel and
     * gradientImage3 backs the text panel of states 30 to 32.
     */
    private int[]             gradientImage;
    private int[]             gradientImage2;
    private int[]             gradientImage3;

    // State Management
    private int               currentState;
    /**
     * Target of a pending fade; outside a fade it equals currentState. lastState keeps the state
     * that the latest enterState left, and some return paths choose their layout from it.
     */
    private int               nextState;
    private int               lastState;

    /**
     * Frames since the last state entry; enterState resets it, and states 2 and 3 advance when it
     * reaches 30.
     */
    private int               speedCounter;
    /**
     * In menus this is the highlighted row inside the visible window. In the scrolling text states
     * (11 to 13, 16, 30 to 32 and 37) it is the index of the first visible line.
     */
    private int               cursorPos;
    /**
     * Index of the entry in the first visible row, so the selected entry is (cursorWindowOffset +
     * cursorPos) modulo the entry count.
     */
    private int               cursorWindowOffset;
    /**
     * min(listRows, entry count): the wrap limit for cursor moves in lists that fit in the window.
     */
    private int               visibleMenuCount;
    /**
     * Slot or level index for states 30 to 32. Cycling in state 30 keeps it in 0 to 23, and it is
     * copied to midlet.levelIndex at race start.
     */
    private int               caretIndex;
    /**
     * Number of rows drawn from the current list, set by updateVisibleCount.
     */
    private int               drawCount;
    /**
     * Profile index of the chosen name. Values 1 and 7 switch later lists to the third-name set,
     * and value 5 makes state 17 ask for a second car.
     */
    private int               crewIndex;
    /**
     * Set to 0 by quick play, to 1 by the host and online entries, and to 2 by the solo entry,
     * showCareerMenu and showLevelResult; entering state 14 copies it to midlet.loadMode.
     */
    private int               gameMode;
    /**
     * firstCar and secondCar are car indices that enterState(14) passes to setSelectedSlot for the
     * two slots.
     */
    private int               firstCar;
    private int               secondCar;
    /**
     * Kind index and group of the chosen slot, passed to setGridSize. primaryGroup also decides
     * which entries states 23 and 33 offer.
     */
    private int               primaryGroup;
    private int               subGroup;
    /**
     * Current alpha of the fade overlay, from 0 to 255.
     */
    private int               fadeStep;
    /**
     * Size of the mascot viewport from the latest layout, which renderMascotImage also uses for
     * the backdrop image.
     */
    private int               bgWidth;
    private int               bgHeight;
    /**
     * listRows counts the rows that fit the list panel, at fontHeight + 2 pixels each; panelRows
     * counts the rows of the state 30 to 32 text panel, at fontHeight each.
     */
    private int               listRows;
    private int               panelRows;
    /**
     * Width of the list panel: 3/5 of the screen plus the layout offset, or the screen width minus
     * 6 in full-width states.
     */
    private int               listX;
    private int               listHeight;
    /**
     * X position of the ticker text; updateHint resets it to the screen centre.
     */
    private int               hintX;
    /**
     * Picks the portrait and logo frame in states 30 to 32, and in state 30 the profile row being
     * browsed; selectedColumn is caretIndex % 6 there.
     */
    private int               selectedRow;
    private int               selectedColumn;
    /**
     * Y position of the side and text panels in states 30 to 32, which centres them between the
     * bars.
     */
    private int               panelTop;
    private int               gradientHeight;
    private int               panelWidth;
    private int               panelHeight;
    /**
     * The profile's countBoosts value, refreshed on each state entry; it bounds car cycling in
     * states 17, 18 and 24.
     */
    private int               carCount;
    /**
     * Position (0 to 90) and direction of the moving marker on the progress bar in states 26 and
     * 27.
     */
    private int               flashOffset;
    private int               flashDir;
    /**
     * Vertical space above the list panel, from buildImages.
     */
    private int               headerHeight;

    /**
     * Cleared whenever control passes to the midlet (quit, garage, race start), which stops
     * setFrame and reduces paint to a fill.
     */
    private boolean           isPlaying;
    /**
     * Whether the selected row gets the highlight bar; it is off for the text panel and pair
     * states.
     */
    private boolean           itemsHighlight;
    /**
     * True while a fade runs; setFrame then skips all menu input.
     */
    private boolean           isTransitioning;
    /**
     * When set, drawContent draws logoImage at the top right after the content; it is cleared for
     * the car choice and panel states.
     */
    private boolean           showHelpIcon;
    /**
     * True when the profile has more than one filled row, so keys 4 and 8 in state 30 cycle rows
     * and the header shows arrows.
     */
    private boolean           showPrimaryOption;
    private boolean           levelWon;
    /**
     * Stays false while enterState rebuilds, so a paint in between draws only the background fill.
     */
    private boolean           isDrawn;
    /**
     * Chosen in state 20. It picks the server or client link in state 24 and the back path out of
     * state 24.
     */
    private boolean           hosting;
    /**
     * Set on entering state 20. While it is set, entering state 14 does not copy crew, level, grid
     * and car choices to the midlet. Leaving the intro and cancelling state 20 clear it.
     */
    private boolean           settingsApplied;

    /**
     * The atStartup flag picks the gradient colours and the first state. Without a language code
     * it opens the language menu (state 0); with one it opens the intro text (state 2). A
     * screen made later goes straight to the main menu (state 4).
     */
    public MatchScreen( GameMidlet midlet, GameCanvas canvas, boolean atStartup )
    {
        this.midlet = midlet;
        this.canvas = canvas;
        animBuffer = new int[getMaxWidth()];
        hint = new String();
        isPlaying = true;
        isTransitioning = false;
        // The startup colour pair is used only during the intro; entering state 4 from the intro
        // rebuilds the panel with the same pair that later screens get here.
        int topC, botC;
        if ( atStartup )
        {
            topC = 0x737373;
            botC = 0x363636;
        }
        else
        {
            topC = 0x868686;
            botC = 0xF6F6F6;
        }
        // Any exception while loading the three images or building the layout is caught and
        // dropped, and the screen carries on with whichever fields were set. mascotManager is
        // still null here, so buildImages skips its viewport update and enterState call, and the
        // changeState below enters the first state.
        try
        {
            blueBar = TextResources.loadImage( "/fe_blue_bar.png" );
            charsImage = TextResources.loadImage( "/fe_chars.png" );
            crewLogosImage = TextResources.loadImage( "/fe_crewlogos.png" );

            buildImages( topC, botC );
        }
        catch ( Exception ex )
        {
        }
        if ( atStartup )
        {
            // Without a language code the texts are loaded, if needed, before state 0 builds its
            // list from TextResources options.
            if ( this.midlet.languageCode == null )
            {
                if ( !TextResources.isLoaded() )
                {
                    TextResources.load();
                }
                changeState( 0 );
                return;
            }
            changeState( 2 );
            return;
        }
        changeState( 4 );
    }

    /**
     * Forwards to notifyMidlet, which asks the midlet to set up its renderer.
     */
    public final void onMidletEvent()
    {
        notifyMidlet();
    }

    /**
     * Places the mascot viewport for a destination state and gives it a backdrop from
     * renderMascotImage. A null manager keeps the current one. The selected car, with its level
     * and limit from playerProfile, is passed on. Because renderMascotImage reads bgWidth,
     * bgHeight and mascotBackground, buildImages must have run first.
     */
    public final void layoutMascot( Mascot3DManager mascot, int destination )
    {
        if ( mascot != null )
            mascotManager = mascot;

        if ( destination == 3 )
        {
            int car = midlet.playerProfile.selectedCar;
            bgWidth = getWidth() * 3 / 5;
            bgHeight = getHeight() * 3 / 5;
            this.mascotManager.setupBackground( 2, getWidth() / 2 - bgWidth / 2, getHeight() / 2 - bgHeight / 2, bgWidth, bgHeight, car, midlet.playerProfile.getLevel( car ), midlet.playerProfile.getLimit( car ), 0, 0, 0,
                    renderMascotImage() );
            // Only this centred layout for destination 3 nudges node 0 once, with fixed arguments.
            this.mascotManager.nudgeNode( 0, 184320, 0, -4096, 0 );
            return;
        }
        // Destinations 17 and 18 fall through to the centred layout below; every other destination
        // gets a square to the right of the list column.
        if ( destination != 17 && destination != 18 )
        {
            int car = midlet.playerProfile.selectedCar;
            // Example: with width 240 and layout index 0 the square is 240 - 3 - 144 = 93 px,
            // placed at x 147 and centred vertically.
            bgWidth = getWidth() - 3 - ( getWidth() * 3 / 5 + offsets[TextResources.getLayoutIndex()] );
            bgHeight = bgWidth;
            this.mascotManager.setupBackground( 2, getWidth() - bgWidth, getHeight() / 2 - bgHeight / 2, bgWidth, bgHeight, car, midlet.playerProfile.getLevel( car ), midlet.playerProfile.getLimit( car ), 0, 0, 0, renderMascotImage() );
            return;
        }
        int car = midlet.playerProfile.selectedCar;
        bgWidth = getWidth() * 3 / 5;
        bgHeight = getHeight() * 3 / 5;
        this.mascotManager.setupBackground( 2, getWidth() / 2 - bgWidth / 2, getHeight() / 2 - bgHeight / 2, bgWidth, bgHeight, car, midlet.playerProfile.getLevel( car ), midlet.playerProfile.getLimit( car ), 0, 0, 0,
                renderMascotImage() );
    }

    /**
     * One frame: intro keys first, then the fade, then confirm and cancel, then per-state
     * navigation, then the per-state animation, then a synchronous repaint.
     */
    public final void setFrame( int frame )
    {
        if ( !isPlaying )
            return;

        // In intro states 2 and 3 these keys act even during a fade: key 4096 quits and key 16
        // skips to state 4. The nextState test stops a second request once a fade to 4 is pending.
        if ( currentState == 2 || currentState == 3 )
        {
            if ( canvas.isKeyPressed( 4096 ) )
            {
                midlet.quit();
                return;
            }
            if ( canvas.isKeyPressed( 16 ) && nextState != 4 )
            {
                changeState( 4 );
                return;
            }
        }

        // Each fading frame raises the alpha by 17, repaints at once and enters nextState when the
        // alpha reaches 255, so menu input is ignored for those 15 frames.
        if ( isTransitioning )
        {
            boolean fading = fadeStep();
            repaintCanvas();
            flushRepaints();
            isTransitioning = fading;
            if ( !isTransitioning )
            {
                enterState( nextState );
            }
            return;
        }

        speedCounter++;
        // Keys 2048 and 16 both confirm and key 4096 cancels; one of them is handled per frame, in
        // that order. A true result means control has left the menu, so the frame ends without
        // navigation or a repaint.
        if ( canvas.isKeyPressed( 2048 ) )
        {
            if ( handleConfirm() )
                return;
        }
        else if ( canvas.isKeyPressed( 16 ) )
        {
            if ( handleConfirm() )
                return;
        }
        else if ( canvas.isKeyPressed( 4096 ) && handleCancel() )
        {
            return;
        }

        switch ( currentState )
        {
        // The language list wraps at both ends using cursorPos alone; cursorWindowOffset stays 0
        // here.
        case 0:
            if ( canvas.isKeyPressed( 1 ) )
            {
                if ( --cursorPos < 0 )
                    cursorPos = menuItems.length - 1;
                break;
            }
            if ( canvas.isKeyPressed( 2 ) && ++cursorPos >= menuItems.length )
                cursorPos = 0;
            break;
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 15:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 28:
        case 33:
            // Windowed menus scroll through moveCursorDown and moveCursorUp, which also refresh
            // the hint.
            if ( canvas.isKeyPressed( 2 ) )
            {
                moveCursorDown();
                break;
            }
            if ( canvas.isKeyPressed( 1 ) )
            {
                moveCursorUp();
            }
            break;
        // Text states scroll by their first visible line. Example: 20 lines with drawCount 13 stop
        // at cursorPos 7, which shows the last line. When all lines fit, the drawCount test blocks
        // any move down.
        case 11:
        case 12:
        case 13:
        case 37:
            if ( canvas.isKeyPressed( 1 ) )
            {
                if ( --cursorPos < 0 )
                    cursorPos = 0;
                break;
            }
            if ( canvas.isKeyPressed( 2 ) && this.drawCount < listItems.size() && ++cursorPos >= listItems.size() - this.drawCount )
            {
                cursorPos = listItems.size() - this.drawCount;
            }
            break;
        // State 16 scrolls its wrapped warning the same way, with the lines held in menuItems.
        case 16:
            if ( canvas.isKeyPressed( 1 ) )
            {
                if ( --cursorPos < 0 )
                    cursorPos = 0;
                break;
            }
            if ( canvas.isKeyPressed( 2 ) && this.drawCount < menuItems.length && ++cursorPos >= menuItems.length - this.drawCount )
            {
                cursorPos = menuItems.length - this.drawCount;
            }
            break;
        // Key 4 steps back and key 8 forward through carCount cars, with wrap. Confirm later reads
        // the new index back from mascotManager.carIndex, and with a single car nothing moves.
        case 17:
        case 24:
            if ( canvas.isKeyPressed( 4 ) && carCount > 1 )
            {
                int carIndex = mascotManager.carIndex;
                if ( --carIndex < 0 )
                    carIndex = carCount - 1;
                mascotManager.updateCarView( true, carIndex );
            }
            if ( canvas.isKeyPressed( 8 ) && carCount > 1 )
            {
                int carIndex = mascotManager.carIndex;
                carIndex++;
                if ( carIndex >= carCount )
                    carIndex = 0;
                mascotManager.updateCarView( true, carIndex );
            }
            break;
        case 18:
            // the second car skips the one already taken by the first player
            if ( canvas.isKeyPressed( 4 ) && carCount > 2 )
            {
                // Example: carCount 3 with firstCar 0. Forward from 2 gives 0, which is firstCar,
                // so it becomes 1; back from 1 gives 0, then -1, which wraps to 2. A free car to
                // switch to exists only when there are more than two.
                int carIndex = mascotManager.carIndex;
                if ( --carIndex < 0 )
                    carIndex = carCount - 1;
                if ( carIndex == firstCar && --carIndex < 0 )
                    carIndex = carCount - 1;
                secondCar = carIndex;
                mascotManager.updateCarView( true, carIndex );
            }
            if ( canvas.isKeyPressed( 8 ) && carCount > 2 )
            {
                int carIndex = mascotManager.carIndex;
                carIndex++;
                if ( carIndex >= carCount )
                    carIndex = 0;
                if ( carIndex == firstCar )
                {
                    carIndex++;
                    if ( carIndex >= carCount )
                        carIndex = 0;
                }
                secondCar = carIndex;
                mascotManager.updateCarView( true, carIndex );
            }
            break;
        // The marker bounces in 10 px steps. Rising it goes 0 to 90, 100 flips it to 80, falling
        // it goes down to 0, and -10 flips it to 10. The range 0 to 90 keeps the 10 px marker
        // inside the 100 px bar.
        case 26:
        case 27:
            if ( flashDir > 0 )
            {
                if ( ( flashOffset += 10 ) >= 100 )
                {
                    flashDir = -1;
                    flashOffset -= 20;
                }
                break;
            }
            if ( ( flashOffset -= 10 ) < 0 )
            {
                flashDir = 1;
                flashOffset = 10;
            }
            break;
        case 30:
        case 31:
        case 32:
            if ( currentState == 30 )
            {
                // A full profile cycles all 24 slots. The row comes from the profile and the
                // column is the slot modulo 6, and the panel text and row count are rebuilt for
                // the new slot.
                if ( midlet.playerProfile.isFull() )
                {
                    if ( canvas.isKeyPressed( 4 ) )
                    {
                        if ( --caretIndex < 0 )
                            caretIndex = 23;
                        selectedRow = midlet.playerProfile.getRow( caretIndex );
                        selectedColumn = caretIndex % 6;
                        resetSelection();
                        updateVisibleCount();
                    }
                    if ( canvas.isKeyPressed( 8 ) )
                    {
                        if ( ++caretIndex >= 24 )
                            caretIndex = 0;
                        selectedRow = midlet.playerProfile.getRow( caretIndex );
                        selectedColumn = caretIndex % 6;
                        resetSelection();
                        updateVisibleCount();
                    }
                }
                else if ( showPrimaryOption )
                {
                    // Rows cycle inside the filled range, from the first filled row through first
                    // + count - 1, with column 0 and the slot from getFilledSlot. Example: first 1
                    // and count 3 give rows 1, 2, 3 and then 1 again.
                    if ( canvas.isKeyPressed( 4 ) )
                    {
                        if ( --selectedRow < midlet.playerProfile.getFirstFilledRow() )
                            selectedRow = midlet.playerProfile.getFirstFilledRow() + ( midlet.playerProfile.countFilledRows() - 1 );
                        selectedColumn = 0;
                        caretIndex = midlet.playerProfile.getFilledSlot( selectedRow, selectedColumn );
                        resetSelection();
                        updateVisibleCount();
                    }
                    if ( canvas.isKeyPressed( 8 ) )
                    {
                        if ( ++selectedRow >= midlet.playerProfile.getFirstFilledRow() + midlet.playerProfile.countFilledRows() )
                            selectedRow = midlet.playerProfile.getFirstFilledRow();
                        selectedColumn = 0;
                        caretIndex = midlet.playerProfile.getFilledSlot( selectedRow, selectedColumn );
                        resetSelection();
                        updateVisibleCount();
                    }
                }
            }
            // In states 30 to 32 the up and down keys then scroll the panel text by its first
            // line, with the same clamp as the text states.
            if ( canvas.isKeyPressed( 1 ) )
            {
                if ( --cursorPos < 0 )
                    cursorPos = 0;
                break;
            }
            if ( canvas.isKeyPressed( 2 ) && this.drawCount < menuItems.length && ++cursorPos >= menuItems.length - this.drawCount )
            {
                cursorPos = menuItems.length - this.drawCount;
            }
            break;
        default:
            break;
        }

        switch ( currentState )
        {
        case 2:
        case 3:
            // Because enterState resets speedCounter, each intro page lasts 30 frames: state 2
            // leads to 3, and 3 leads to the main menu.
            if ( speedCounter >= 30 )
            {
                if ( currentState == 2 )
                {
                    changeState( 3 );
                    break;
                }
                changeState( 4 );
            }
            break;
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 28:
        case 33:
        case 37:
        case 38:
            // scrolling hint ticker
            if ( ( hintX -= 3 ) < -TextResources.getTextWidth( hint ) )
            {
                // The ticker moves 3 px a frame. Example: a 90 px hint starting at x 120 goes past
                // -90 after 71 frames and comes back in from the right edge.
                hintX = getWidth();
            }
            // Node 0 is nudged every frame, with fixed arguments, while these states are shown.
            mascotManager.nudgeNode( 0, 40960, 0, 4096, 0 );
            break;
        default:
            break;
        }

        // serviceRepaints makes paint finish within this frame, before the next setFrame changes
        // state.
        repaintCanvas();
        flushRepaints();
    }

    /**
     * Builds the viewport backdrop: a new bgWidth by bgHeight image with mascotBackground tiled at
     * each blueBar width and shifted up by top. Its rows then match the panel that drawContent
     * draws at y = bar height + 2. Example: height 320, bgHeight 93 and bar 20 give top 160 - 46 -
     * 22 = 92, so image row 0 shows panel row 92, which is screen y 114, the viewport top. Anchor
     * 20 is TOP | LEFT.
     */
    private Image renderMascotImage()
    {
        Image mascotImg = Image.createImage( bgWidth, bgHeight );
        Graphics mascotG = mascotImg.getGraphics();
        int top = getHeight() / 2 - bgHeight / 2 - ( blueBar.getHeight() + 2 );
        for ( int i = 0; i < bgWidth; i += blueBar.getWidth() )
        {
            mascotG.drawImage( mascotBackground, i, -top, 20 );
        }
        return mascotImg;
    }

    /**
     * gameMode is set before the state change so the solo menu and a later race start see career
     * mode 2.
     */
    public final void showCareerMenu()
    {
        this.gameMode = 2;
        changeState( 9 );
    }

    /**
     * Opens the level description (state 32) for the given level index. The won flag selects
     * which level text is shown.
     */
    public final void showLevelResult( boolean won, int levelIndex )
    {
        this.caretIndex = levelIndex;
        this.levelWon = won;
        this.gameMode = 2;
        // The row picks the portrait and logo frame that the state 32 panel shows.
        this.selectedRow = midlet.playerProfile.getRow( levelIndex );
        changeState( 32 );
    }

    /**
     * The fill comes first, so every early return still clears the screen: isDrawn is false while
     * enterState runs, and after stop only the fill is drawn. The fade overlay is drawn last so it
     * covers the content and the labels.
     */
    public final void paint( Graphics g )
    {
        g.setColor( 0x231F20 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        if ( !isDrawn )
            return;

        if ( !isPlaying )
        {
            g.setColor( 0x231F20 );
            if ( canvas == null )
            {
                g.fillRect( 0, 0, g.getClipWidth(), g.getClipHeight() );
            }
            return;
        }

        g.setColor( 0x231F20 );
        g.fillRect( 0, 0, getWidth(), getHeight() );

        switch ( currentState )
        {
        case 0: // boot/language select
            drawMenu( g );
            break;
        case 2:
            // The intro text block is centred: y0 = h/2 - (drawCount/2) * fontHeight, using
            // integer division. Example: 5 lines, font 14 and height 320 give 160 - 28 = 132, with
            // rows 14 px apart. Anchor 17 is TOP | HCENTER.
            for ( int i = 0; i < drawCount; i++ )
            {
                TextResources.drawText( g, ( (String) listItems.elementAt( i ) ).toUpperCase(), getWidth() / 2,
                        getHeight() / 2 - drawCount / 2 * TextResources.getFontHeight() + i * TextResources.getFontHeight(), 17 );
            }
            break;
        default:
            drawContent( g );
            break;
        }
        drawFooter( g );

        if ( isTransitioning )
        {
            drawFade( g );
        }
    }

    public final int getWidth()
    {
        return canvas.getScreenWidth();
    }

    public final int getHeight()
    {
        return canvas.getScreenHeight();
    }

    public final void repaintCanvas()
    {
        this.canvas.repaint();
    }

    public final void flushRepaints()
    {
        canvas.serviceRepaints();
    }

    /**
     * Unloads the manager's slot 2 before dropping it, then requests a collection. mascotManager
     * must still be set here, and afterwards the screen holds neither canvas nor midlet.
     */
    public final void release()
    {
        midlet = null;
        mascotManager.unload( 2 );
        mascotManager = null;
        canvas = null;
        mascotBackground = null;
        blueBar = null;
        listItems = null;
        description = null;
        menuItems = null;
        listItems = null;
        animBuffer = null;
        statusText = null;
        hint = null;
        gradientImage = null;
        gradientImage2 = null;
        charsImage = null;
        crewLogosImage = null;
        gradientImage3 = null;
        System.gc();
    }

    /**
     * stop and start only flip isPlaying; the current state, cursor and images are kept.
     */
    public final void stop()
    {
        isPlaying = false;
    }

    public final void start()
    {
        isPlaying = true;
    }

    public final boolean isActive()
    {
        return isPlaying;
    }

    /**
     * The race begins through changeState(14), which fades out first.
     */
    public final void startRace()
    {
        changeState( 14 );
    }

    /**
     * Entering state 14, or leaving intro states 2 or 3, goes through a fade and a later
     * enterState from setFrame; every other change enters the new state at once.
     */
    public final void changeState( int a_state )
    {
        if ( a_state != 14 && currentState != 2 && currentState != 3 )
        {
            enterState( a_state );
        }
        else
        {
            beginFade( a_state );
            // For a race the midlet is told of the menu selection at once, before the fade ends;
            // enterState(14) then starts the game after 15 frames.
            if ( a_state == 14 )
            {
                this.midlet.applyMenuSelection( 1, true );
                return;
            }
        }
    }

    /**
     * The buffer is reset to alpha 0 only when no fade is running. A request during a fade only
     * changes nextState and keeps the current alpha.
     */
    private void beginFade( int a_state )
    {
        this.nextState = a_state;
        if ( !isTransitioning )
        {
            fillFade( 0x231F20 );
        }
        isTransitioning = true;
    }

    /**
     * Rebuilds the screen for a_state. The order matters: listX is set before resetSelection
     * because states 11 to 13, 16 and 37 wrap text to listX, hasTooWideItem then checks the
     * entries resetSelection built, and updateVisibleCount runs last on the final sizes.
     */
    private void enterState( int a_state )
    {
        // Profile counts are read on every entry, since actions such as resetProgress in state 16
        // can change them between states.
        carCount = this.midlet.playerProfile.countBoosts();
        this.showPrimaryOption = this.midlet.playerProfile.countFilledRows() > 1;
        isDrawn = false;
        lastState = currentState;
        nextState = a_state;
        currentState = a_state;
        showHelpIcon = true;
        // Leaving the intro for the main menu swaps the panel to the later screens' colours. The
        // mascot is then laid out again with the new backdrop.
        if ( a_state == 4 && ( lastState == 3 || lastState == 2 ) )
        {
            // This relies on mascotManager having been set through layoutMascot before the intro
            // ends. The old viewport is unloaded before the panel image is rebuilt and the mascot
            // is laid out against it.
            mascotManager.unload( 2 );
            mascotBackground = createPanelImage( 0x868686, 0xF6F6F6 );
            layoutMascot( null, 4 );
            settingsApplied = false;
        }
        else if ( a_state == 20 )
        {
            // The online path sets stageType and the grid size on the midlet directly in
            // handleConfirm; this flag keeps enterState(14) from overwriting them.
            settingsApplied = true;
        }
        else
        {
            if ( a_state == 14 )
            {
                // The game starts here and the method returns before the layout code, so isDrawn
                // stays false and isPlaying is cleared.
                isPlaying = false;
                this.midlet.loadMode = this.gameMode;
                if ( !settingsApplied )
                {
                    this.midlet.stageType = crewIndex;
                    this.midlet.levelIndex = this.caretIndex;
                    this.midlet.setGridSize( primaryGroup, subGroup );
                    this.midlet.setSelectedSlot( firstCar, true );
                    this.midlet.setSelectedSlot( secondCar, false );
                }
                this.midlet.startGame();
                return;
            }
            if ( a_state != 17 && a_state != 24 )
            {
                if ( a_state == 18 )
                {
                    // Coming from the career panel (31), the centred car layout is set up before
                    // the second car is chosen.
                    if ( lastState == 31 )
                    {
                        mascotManager.unload( 2 );
                        layoutMascot( null, 17 );
                        showHelpIcon = false;
                    }
                    // The second car defaults to the lowest index not taken: firstCar 0 gives 1,
                    // and any other first car gives 0.
                    if ( firstCar == 0 )
                    {
                        secondCar = 1;
                    }
                    else
                    {
                        secondCar = 0;
                    }
                    mascotManager.updateCarView( true, secondCar );
                    showHelpIcon = false;
                }
                else if ( a_state == 30 )
                {
                    // The panel opens on the first filled row, column 0, with the slot from
                    // getFilledSlot.
                    selectedRow = this.midlet.playerProfile.getFirstFilledRow();
                    selectedColumn = 0;
                    caretIndex = this.midlet.playerProfile.getFilledSlot( selectedRow, selectedColumn );
                    showHelpIcon = false;
                }
                else if ( a_state != 31 && a_state != 32 )
                {
                    if ( a_state != 27 && a_state != 26 )
                    {
                        // Coming back from the language list to options lays the mascot out again
                        // with the side layout.
                        if ( a_state == 8 && lastState == 15 )
                        {
                            layoutMascot( null, 8 );
                        }
                    }
                    else
                    {
                        // The progress marker starts at 0 and moves right.
                        flashOffset = 0;
                        flashDir = 1;
                    }
                }
                else
                {
                    showHelpIcon = false;
                }
            }
            else
            {
                // Car choice states 17 and 24 unload the side viewport and use the centred layout.
                mascotManager.unload( 2 );
                layoutMascot( null, 17 );
                showHelpIcon = false;
            }
        }

        if ( isFullWidthState( a_state ) )
        {
            listX = getWidth() - 6;
        }
        else
        {
            listX = getWidth() * 3 / 5;
            try
            {
                // If the layout index falls outside the eight offsets, the exception is printed
                // and listX stays at 3/5 of the width.
                listX += offsets[TextResources.getLayoutIndex()];
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        // Every entry starts at the top of the list, including a re-entry of the same state from
        // buildImages.
        cursorPos = 0;
        cursorWindowOffset = 0;

        resetScroll();
        resetSelection();
        // A side-column list with an entry too wide for it is widened to full width; drawContent
        // then also skips the mascot, because hasTooWideItem is still true.
        if ( !isFullWidthState( a_state ) && hasTooWideItem() )
        {
            listX = getWidth() - 6;
        }

        updateVisibleCount();
        speedCounter = 0;
        isDrawn = true;
    }

    /**
     * Sets drawCount from whichever list is active, with menuItems taking precedence over
     * listItems. Examples: 7 entries and listRows 13 give 7; state 38 with 8 entries gives 4 pair
     * rows; states 30 to 32 are limited by panelRows. The listItems path leaves itemsHighlight
     * unchanged.
     */
    private void updateVisibleCount()
    {
        if ( menuItems != null )
        {
            if ( currentState != 30 && currentState != 31 && currentState != 32 )
            {
                if ( currentState == 38 )
                {
                    this.drawCount = Math.min( menuItems.length / 2, this.listRows );
                    itemsHighlight = false;
                    return;
                }
                this.drawCount = Math.min( menuItems.length, this.listRows );
                itemsHighlight = true;
                return;
            }
            this.drawCount = Math.min( menuItems.length, this.panelRows );
            itemsHighlight = false;
            return;
        }
        if ( listItems != null )
        {
            this.drawCount = Math.min( listItems.size(), this.listRows );
            return;
        }
        this.drawCount = 0;
        itemsHighlight = false;
    }

    /**
     * Picks the header text for the state. It is wrapped to the screen width minus 3 minus the
     * logo width, so the lines stay left of the logo drawn at the top right. Example: width 240
     * and logo 40 give 197 px.
     */
    private void resetScroll()
    {
        this.description = null;
        final int i = getWidth() - 3 - TextResources.logoImage.getWidth();
        switch ( currentState )
        {
        case 5:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_HELP ), i, true );
            break;
        case 8:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_OPTIONS ), i, true );
            break;
        case 9:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_SOLO ), i, true );
            break;
        case 10:
        case 21:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_SELECT_CREW ), i, true );
            break;
        case 11:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_CAT_C ), i, true );
            break;
        case 12:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_BOOST ), i, true );
            break;
        case 13:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_STAT_A ), i, true );
            break;
        case 16:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_NEW_GAME ), i, true );
            break;
        case 17:
        case 18:
        case 24:
            break;
        case 19:
        case 22:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_STAT_B ), i, true );
            break;
        case 20:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_ONLINE ), i, true );
            break;
        case 23:
        case 33:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_SELECT_ITEM ), i, true );
            break;
        case 37:
            break;
        case 38:
            description = TextResources.wrapText( TextResources.getString( TextResources.TEXT_INFO ), i, true );
            break;
        default:
            break;
        }
    }

    private void resetSelection()
    {
        // State 28 keeps the entries that setMenuItems stored before calling changeState(28).
        if ( currentState != 28 )
            this.menuItems = null;
        switch ( currentState )
        {
        case 0:
        case 15:
            // Language options come from TextResources by column. Column 0 is the label shown
            // here, handleConfirm sets the language from column 1, and drawFooter shows columns 2
            // and 3.
            menuItems = new String[TextResources.getOptionCount()];
            for ( int i = 0; i < menuItems.length; i++ )
            {
                menuItems[i] = TextResources.getOption( i, 0 );
            }
            break;
        case 2:
            // The intro text wraps to the screen width minus 6, matching the centred drawing in
            // paint.
            listItems = TextResources.wrapToVector( getWidth() - 6, TextResources.getString( TextResources.TEXT_INTRO ), true );
            break;
        case 4:
            // With multiplayer enabled the online entry sits between solo and options.
            // handleConfirm and updateHint match entries by their text, so the order only affects
            // display.
            if ( this.midlet.multiplayerEnabled )
            {
                menuItems = new String[]{TextResources.getString( TextResources.TEXT_QUICK_PLAY ), TextResources.getString( TextResources.TEXT_HOST ), TextResources.getString( TextResources.TEXT_SOLO ), TextResources.getString( TextResources.TEXT_ONLINE ), TextResources.getString( TextResources.TEXT_OPTIONS ), TextResources.getString( TextResources.TEXT_HELP ), TextResources.getString( TextResources.TEXT_QUIT )};
                break;
            }
            menuItems = new String[]{TextResources.getString( TextResources.TEXT_QUICK_PLAY ), TextResources.getString( TextResources.TEXT_HOST ), TextResources.getString( TextResources.TEXT_SOLO ), TextResources.getString( TextResources.TEXT_OPTIONS ), TextResources.getString( TextResources.TEXT_HELP ), TextResources.getString( TextResources.TEXT_QUIT )};
            break;
        case 5:
            menuItems = new String[]{TextResources.getString( TextResources.TEXT_BOOST ), TextResources.getString( TextResources.TEXT_STAT_A ), TextResources.getString( TextResources.TEXT_CAT_C )};
            break;
        case 8:
        {
            // The array size must match the entries filled in below. Effects is always present.
            // Music and sound appear only when supported, screen mode only when view change is
            // enabled, and language only when legacySave is false.
            int extraCount = 1;
            if ( !midlet.legacySave )
                extraCount++;
            if ( midlet.isSupported() )
                extraCount += 2;
            if ( this.midlet.viewChangeEnabled )
                extraCount++;
            menuItems = new String[extraCount];
            int n = 0;
            if ( midlet.isSupported() )
            {
                menuItems[n++] = TextResources.getString( TextResources.TEXT_MUSIC );
                menuItems[n++] = TextResources.getString( TextResources.TEXT_SOUND );
            }
            menuItems[n++] = TextResources.getString( TextResources.TEXT_EFFECTS );
            if ( midlet.viewChangeEnabled )
                menuItems[n++] = TextResources.getString( TextResources.TEXT_SCREEN_MODE );
            if ( !midlet.legacySave )
                menuItems[n] = TextResources.getString( TextResources.TEXT_LANGUAGE );
            break;
        }
        case 9:
            // A profile marked completed also offers continue, at the top.
            if ( this.midlet.playerProfile.completed )
            {
                menuItems = new String[]{TextResources.getString( TextResources.TEXT_CONTINUE ), TextResources.getString( TextResources.TEXT_NEW_GAME ), TextResources.getString( TextResources.TEXT_PLAY ), TextResources.getString( TextResources.TEXT_INFO )};
                break;
            }
            menuItems = new String[]{TextResources.getString( TextResources.TEXT_NEW_GAME ), TextResources.getString( TextResources.TEXT_PLAY ), TextResources.getString( TextResources.TEXT_INFO )};
            break;
        case 10:
            menuItems = this.midlet.playerProfile.getOwnedNames();
            break;
        case 11:
            // The wrap width leaves 4 + 9 px of margin inside the list panel.
            listItems = TextResources.wrapToVector( listX - 4 - 9, canvas.getHelpText(), true );
            break;
        case 12:
            listItems = TextResources.wrapToVector( listX - 4 - 9, TextResources.getString( TextResources.TEXT_BOOST_INFO ), true );
            break;
        case 13:
            listItems = TextResources.wrapToVector( listX - 4 - 9, TextResources.getString( TextResources.TEXT_STAT_A_INFO ), true );
            break;
        case 16:
            // The warning is wrapped into menuItems so that state 16 scrolls it like text; it has
            // no highlight because drawContent draws these lines without one.
            menuItems = TextResources.wrapText( TextResources.getString( TextResources.TEXT_NEW_GAME_WARNING ), listX - 4 - 9, true );
            break;
        case 19:
        case 22:
            // Crews 1 and 7 use the third-name list. handleConfirm maps the chosen row back to a
            // slot through getThirdSlot or getNonThirdSlot.
            if ( crewIndex != 1 && crewIndex != 7 )
            {
                menuItems = this.midlet.playerProfile.getNonThirdNames();
                break;
            }
            menuItems = this.midlet.playerProfile.getThirdNames();
            break;
        case 20:
            menuItems = new String[]{TextResources.getString( TextResources.TEXT_YES ), TextResources.getString( TextResources.TEXT_NO )};
            break;
        case 21:
            menuItems = this.midlet.playerProfile.getOwnedSpecialNames();
            break;
        case 23:
        case 33:
        {
            // Two passes size the array exactly: zero, one or two entries, depending on the
            // primary and secondary flags of primaryGroup.
            int count = 0;
            if ( this.midlet.playerProfile.isPrimaryFlag( primaryGroup ) )
                count++;
            if ( this.midlet.playerProfile.isSecondaryFlag( primaryGroup ) )
                count++;
            menuItems = new String[count];
            count = 0;
            if ( this.midlet.playerProfile.isPrimaryFlag( primaryGroup ) )
                menuItems[count++] = TextResources.getString( TextResources.TEXT_PRIMARY );
            if ( this.midlet.playerProfile.isSecondaryFlag( primaryGroup ) )
                menuItems[count] = TextResources.getString( TextResources.TEXT_SECONDARY );
            break;
        }
        case 26:
            statusText = TextResources.getString( TextResources.TEXT_LOADING );
            break;
        case 27:
            statusText = TextResources.getString( TextResources.TEXT_SAVING );
            break;
        case 30:
            // Panel texts wrap to the panel width minus 13 px, matching the text drawn at x 62
            // inside the panel that starts at 59.
            this.menuItems = TextResources.wrapText( this.midlet.playerProfile.getDescription( caretIndex ), panelWidth - 4 - 9, false );
            break;
        case 31:
            this.menuItems = TextResources.wrapText( this.midlet.playerProfile.getRowName( caretIndex ), panelWidth - 4 - 9, false );
            break;
        case 32:
            this.menuItems = TextResources.wrapText( this.midlet.playerProfile.getLevelName( caretIndex, this.levelWon ), panelWidth - 4 - 9, false );
            break;
        case 37:
            listItems = TextResources.wrapToVector( listX - 4 - 9, TextResources.getString( TextResources.TEXT_RESULTS ), true );
            break;
        case 38:
        {
            // title/value pairs shown in two columns
            menuItems = new String[8];
            int m = 0;
            for ( int i = 0; i < 4; i++ )
            {
                menuItems[m++] = this.midlet.playerProfile.getTitle( i );
                menuItems[m++] = this.midlet.playerProfile.getStatText( i );
            }
            break;
        }
        default:
            break;
        }

        if ( menuItems != null )
        {
            // visibleMenuCount is the wrap limit that moveCursorUp and moveCursorDown use when
            // every entry fits.
            this.visibleMenuCount = Math.min( listRows, menuItems.length );
        }
        // The language menu keeps its existing hint; every other state recomputes it from the new
        // entries.
        if ( currentState != 0 )
            updateHint();
    }

    /**
     * Draws the two soft-key labels from text ids, where -1 means no label. With swapSoftKeys set, the
     * sides are exchanged. In landscape, the left label moves to the top-left corner.
     */
    private void drawArrows( Graphics g, int leftKey, int rightKey )
    {
        if ( midlet.swapSoftKeys )
        {
            int temp = leftKey;
            leftKey = rightKey;
            rightKey = temp;
        }
        if ( leftKey != -1 )
        {
            if ( canvas.landscape )
            {
                TextResources.drawText( g, TextResources.getString( leftKey ), 2, 1, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                TextResources.drawText( g, TextResources.getString( leftKey ), 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT );
            }
        }
        // In landscape the right label goes to the bottom left and the method returns; otherwise
        // it is right-aligned at the bottom right.
        if ( rightKey != -1 )
        {
            if ( canvas.landscape )
            {
                TextResources.drawText( g, TextResources.getString( rightKey ), 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT );
                return;
            }
            TextResources.drawText( g, TextResources.getString( rightKey ), getWidth() - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT );
        }
    }

    /**
     * Places labels exactly as drawArrows does, but takes ready strings, with null for none; it
     * serves the language option labels, which come straight from TextResources.getOption.
     */
    private void drawLabels( Graphics g, String leftKey, String rightKey )
    {
        if ( midlet.swapSoftKeys )
        {
            String temp = leftKey;
            leftKey = rightKey;
            rightKey = temp;
        }
        if ( leftKey != null )
        {
            if ( canvas.landscape )
            {
                TextResources.drawText( g, leftKey, 2, 1, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                TextResources.drawText( g, leftKey, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT );
            }
        }
        if ( rightKey != null )
        {
            if ( canvas.landscape )
            {
                TextResources.drawText( g, rightKey, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT );
                return;
            }
            TextResources.drawText( g, rightKey, getWidth() - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT );
        }
    }

    /**
     * States with no case here, such as 2, 3 and 14, draw no labels; a text id of -1 leaves that
     * side empty.
     */
    private void drawFooter( Graphics g )
    {
        switch ( currentState )
        {
        // Only the left label is shown, in the highlighted language's own column 2 text.
        case 0:
            drawLabels( g, TextResources.getOption( cursorPos, 2 ), null );
            return;
        case 4:
            drawArrows( g, TextResources.TEXT_SELECT, TextResources.TEXT_QUIT );
            return;
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 28:
        case 30:
        case 31:
        case 33:
            drawArrows( g, TextResources.TEXT_SELECT, TextResources.TEXT_BACK );
            return;
        case 11:
        case 12:
        case 13:
        case 29:
        case 38:
            drawArrows( g, -1, TextResources.TEXT_BACK );
            return;
        case 15:
            drawLabels( g, TextResources.getOption( cursorPos, 2 ), TextResources.getOption( cursorPos, 3 ) );
            return;
        case 16:
            drawArrows( g, TextResources.TEXT_CONFIRM, TextResources.TEXT_CANCEL );
            return;
        case 26:
        case 27:
            drawArrows( g, -1, TextResources.TEXT_ABORT );
            break;
        case 32:
        case 37:
            drawArrows( g, TextResources.TEXT_SELECT, -1 );
            return;
        default:
            break;
        }
    }

    /**
     * Draws the language list as a vertically centred block of rows fontHeight + 2 apart. Example:
     * 6 entries with font 14 take 96 px, so on a 320 px screen the first row is at y 112. Text is
     * centred with anchor 17.
     */
    private void drawMenu( Graphics g )
    {
        int y = ( getHeight() - menuItems.length * ( TextResources.getFontHeight() + 2 ) ) / 2;
        int barWidth = getWidth() - 3;

        for ( int i = 0; i < menuItems.length; i++ )
        {
            int pos = ( cursorWindowOffset + i ) % menuItems.length;
            boolean isSelected = i == cursorPos && itemsHighlight;
            if ( isSelected )
            {
                g.setColor( 0xFFE111 );
                g.fillRect( 6, y, barWidth, TextResources.getFontHeight() + 1 );
            }
            TextResources.drawText( g, menuItems[pos].toUpperCase(), getWidth() / 2, y, 1, isSelected ? 0xFF7F00 : 0xFFFFFF, true, 0, 17 );
            y += TextResources.getFontHeight() + 2;
        }
    }

    /**
     * For lists longer than the window, the cursor stays on row 1 or below while the window can
     * still scroll, so the entry above remains visible. Example: offset 2 and cursor 1 become
     * cursor 0, then offset 1 and cursor 1. Lists that fit wrap to the last visible entry.
     */
    private void moveCursorUp()
    {
        if ( menuItems.length > listRows )
        {
            cursorPos--;
            if ( cursorPos < 1 )
            {
                if ( cursorWindowOffset > 0 )
                {
                    cursorWindowOffset--;
                    cursorPos++;
                }
                else if ( cursorPos < 0 && cursorWindowOffset == 0 )
                {
                    // wrap to the bottom of the list
                    cursorPos = listRows - 1;
                    // For example, 10 entries with listRows 6 give offset 4 and cursor 5,
                    // which is entry 9.
                    cursorWindowOffset = menuItems.length - listRows;
                }
            }
        }
        else if ( --cursorPos < 0 )
        {
            cursorPos = visibleMenuCount - 1;
        }

        // State 28 keeps the HINT_MENU text set by setMenuItems instead of a per-entry hint.
        if ( currentState != 28 )
        {
            updateHint();
        }
    }

    /**
     * Keeps the cursor on row listRows - 2 while entries remain below. Example: 10 entries and
     * listRows 6: from cursor 4 the offset climbs to 4, then cursor 5 shows entry 9, and the next
     * move down (6 + 4 = 10) wraps to offset 0, cursor 0.
     */
    private void moveCursorDown()
    {
        if ( menuItems.length > listRows )
        {
            cursorPos++;
            if ( cursorPos >= listRows - 1 )
            {
                if ( cursorPos + cursorWindowOffset < menuItems.length - 1 )
                {
                    cursorWindowOffset++;
                    cursorPos--;
                }
                else if ( cursorPos + cursorWindowOffset >= menuItems.length )
                {
                    // wrap to the top of the list
                    cursorWindowOffset = 0;
                    cursorPos = 0;
                }
            }
        }
        else if ( ++cursorPos >= visibleMenuCount )
        {
            cursorPos = 0;
        }

        if ( currentState != 28 )
        {
            updateHint();
        }
    }

    /**
     * Acts on the selected entry of the current state. It returns true only after a quit, the
     * garage hand-over, a language choice or a race start, and setFrame then ends the frame at
     * once.
     */
    private boolean handleConfirm()
    {
        boolean confirmed = false;
        int realCursor = 0;
        if ( menuItems != null )
        {
            // The modulo maps the window position onto the entry array; it stays 0 for states
            // without menuItems.
            realCursor = ( cursorWindowOffset + cursorPos ) % menuItems.length;
        }

        switch ( currentState )
        {
        case 0:
            this.midlet.setLanguage( TextResources.getOption( cursorPos, 1 ) );
            confirmed = true;
            // Keys are cleared before entering the intro, whose frames treat key 16 as a skip to
            // the main menu.
            canvas.clearKeys();
            changeState( 2 );
            break;
        case 4:
            // Entries are matched against the labels in the current language; the first matching
            // label wins.
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_HOST ) ) )
            {
                gameMode = 1;
                changeState( 10 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_QUICK_PLAY ) ) )
            {
                // Quick play fills in a random crew, car and slot, then goes straight to the race.
                randomizeSelection();
                changeState( 14 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_SOLO ) ) )
            {
                gameMode = 2;
                changeState( 9 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_QUIT ) ) )
            {
                midlet.quit();
                confirmed = true;
                isPlaying = false;
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_OPTIONS ) ) )
            {
                changeState( 8 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_HELP ) ) )
            {
                changeState( 5 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_ONLINE ) ) )
            {
                gameMode = 1;
                changeState( 20 );
            }
            break;
        case 5: // HELP
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_BOOST ) ) )
            {
                changeState( 12 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_STAT_A ) ) )
            {
                changeState( 13 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_CAT_C ) ) )
            {
                changeState( 11 );
            }
            break;
        case 8: // OPTIONS
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_SOUND ) ) )
            {
                // Each toggle flips the midlet's current flag; drawContent shows the new value
                // through midlet.localize on the next paint.
                midlet.setSoundEnabled( !midlet.soundEnabled );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_MUSIC ) ) )
            {
                midlet.setMusicEnabled( !midlet.musicEnabled );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_EFFECTS ) ) )
            {
                midlet.setEffectsEnabled( !midlet.effectsEnabled );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_LANGUAGE ) ) )
            {
                changeState( 15 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_SCREEN_MODE ) ) )
            {
                midlet.setLandscapeView( !midlet.landscapeView );
                // The screen mode change rebuilds every size-dependent image and value. When a
                // mascot manager is set, buildImages re-enters state 8, so the cursor returns to
                // the top.
                buildImages( 0x868686, 0xF6F6F6 );
            }
            break;
        case 9: // PLAY
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_PLAY ) ) )
            {
                // The screen stops before the midlet opens the garage.
                isPlaying = false;
                this.midlet.openGarage();
                confirmed = true;
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_NEW_GAME ) ) )
            {
                // On a completed profile, new game goes to the warning state 16 first; otherwise
                // the profile is marked and the slot panel opens.
                if ( this.midlet.playerProfile.completed )
                {
                    changeState( 16 );
                    break;
                }
                this.midlet.playerProfile.completed = true;
                changeState( 30 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_CONTINUE ) ) )
            {
                this.midlet.playerProfile.completed = true;
                changeState( 30 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_INFO ) ) )
            {
                changeState( 38 );
            }
            break;
        case 10:
            // The name is mapped back to a profile index, with false, unlike the special list of
            // state 21.
            crewIndex = this.midlet.playerProfile.indexOfName( menuItems[realCursor], false );
            changeState( 19 );
            break;
        case 15:
            this.midlet.setLanguage( TextResources.getOption( cursorPos, 1 ) );
            confirmed = true;
            changeState( 8 );
            break;
        case 16:
            this.midlet.resetProgress();
            carCount = this.midlet.playerProfile.countBoosts();
            this.midlet.playerProfile.completed = true;
            changeState( 30 );
            break;
        case 17: // first car chosen
            firstCar = mascotManager.carIndex;
            // Crew 5 needs a second car, so state 18 follows; any other crew starts the race.
            if ( crewIndex == 5 )
            {
                changeState( 18 );
                break;
            }
            changeState( 14 );
            confirmed = true;
            break;
        case 18: // second car chosen
            secondCar = mascotManager.carIndex;
            changeState( 14 );
            confirmed = true;
            break;
        case 19:
        {
            if ( crewIndex == 1 )
            {
                // The row is turned into a profile slot, and the slot's kind index and group
                // become the grid settings.
                int pos = this.midlet.playerProfile.getThirdSlot( realCursor );
                this.primaryGroup = this.midlet.playerProfile.getKindIndex( pos );
                this.subGroup = this.midlet.playerProfile.getGroup( pos );
                changeState( 17 );
                break;
            }
            int pos = this.midlet.playerProfile.getNonThirdSlot( realCursor );
            this.primaryGroup = this.midlet.playerProfile.getKindIndex( pos );
            this.subGroup = this.midlet.playerProfile.getGroup( pos );
            changeState( 33 );
            break;
        }
        case 20:
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_YES ) ) )
            {
                this.hosting = true;
                changeState( 21 );
                break;
            }
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_NO ) ) )
            {
                this.hosting = false;
                changeState( 24 );
            }
            break;
        case 21:
            crewIndex = this.midlet.playerProfile.indexOfName( menuItems[realCursor], true );
            // stageType is set on the midlet here, because settingsApplied stops enterState(14)
            // from copying crewIndex.
            this.midlet.stageType = crewIndex;
            changeState( 22 );
            break;
        case 22:
        {
            // Crew 7 skips the direction menu (23) and goes straight to car choice.
            if ( crewIndex == 7 )
            {
                int pos = this.midlet.playerProfile.getThirdSlot( realCursor );
                this.primaryGroup = this.midlet.playerProfile.getKindIndex( pos );
                this.subGroup = this.midlet.playerProfile.getGroup( pos );
                this.midlet.setGridSize( primaryGroup, subGroup );
                changeState( 24 );
                break;
            }
            int pos = this.midlet.playerProfile.getNonThirdSlot( realCursor );
            this.primaryGroup = this.midlet.playerProfile.getKindIndex( pos );
            this.subGroup = this.midlet.playerProfile.getGroup( pos );
            this.midlet.setGridSize( primaryGroup, subGroup );
            changeState( 23 );
            break;
        }
        case 23:
            // reversed is true only when the secondary label is chosen.
            this.midlet.reversed = menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_SECONDARY ) );
            changeState( 24 );
            break;
        case 24:
            firstCar = mascotManager.carIndex;
            this.midlet.setSelectedSlot( firstCar, true );
            // The hosting branch starts the server link and goes to state 26; the other path
            // starts the client link and goes to state 27.
            if ( this.hosting )
            {
                this.midlet.startHosting();
                changeState( 26 );
                break;
            }
            this.midlet.startJoining();
            changeState( 27 );
            break;
        case 28:
            // The midlet connects to the chosen entry, and the screen stays in state 28.
            this.midlet.connectTo( menuItems[realCursor] );
            break;
        case 30:
            changeState( 31 );
            break;
        case 31:
            // Both cars start as the car in view; a slot pattern of 5 adds the second car choice.
            firstCar = mascotManager.carIndex;
            secondCar = mascotManager.carIndex;
            if ( this.midlet.playerProfile.getPattern( caretIndex ) == 5 )
            {
                changeState( 18 );
                break;
            }
            changeState( 14 );
            confirmed = true;
            break;
        case 32:
            // A won level on an overflowed profile shows the results text (37) before the solo
            // menu.
            if ( this.levelWon && this.midlet.playerProfile.overflowed )
            {
                changeState( 37 );
                break;
            }
            changeState( 9 );
            break;
        case 33:
            this.midlet.reversed = menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_SECONDARY ) );
            changeState( 17 );
            break;
        case 37:
            changeState( 9 );
            break;
        default:
            break;
        }

        return confirmed;
    }

    /**
     * Steps back one level from the current state. It returns true only when quitting or leaving
     * the language list, and setFrame then ends the frame.
     */
    private boolean handleCancel()
    {
        boolean canceled = false;
        switch ( currentState )
        {
        case 0:
            this.midlet.quit();
            canceled = true;
            isPlaying = false;
            break;
        case 4:
            this.midlet.quit();
            canceled = true;
            isPlaying = false;
            break;
        case 5:
        case 8:
        case 9:
        case 10:
            changeState( 4 );
            break;
        case 11:
        case 12:
        case 13:
            // The wrapped help text is dropped before returning to the help menu.
            listItems = null;
            changeState( 5 );
            break;
        case 15:
            canceled = true;
            changeState( 8 );
            break;
        case 16:
            changeState( 9 );
            break;
        case 17:
        case 24:
            // Leaving a car choice puts the mascot back into the side layout before the previous
            // menu is entered.
            mascotManager.unload( 2 );
            layoutMascot( null, 4 );
            if ( currentState == 17 )
            {
                // Crews 1 and 7 skipped the direction menu on the way in, so they go back to the
                // slot list instead.
                if ( crewIndex != 7 && crewIndex != 1 )
                {
                    changeState( 33 );
                    break;
                }
                changeState( 19 );
                break;
            }
            // Host paths return to the direction or slot menu of the online flow; joiners go back
            // to the online question.
            if ( hosting )
            {
                if ( crewIndex != 7 && crewIndex != 1 )
                {
                    changeState( 23 );
                    break;
                }
                changeState( 22 );
                break;
            }
            changeState( 20 );
            break;
        case 18:
            // The view goes back to the first car. Career mode (2) returns to the panel with the
            // side layout, and other modes return to first car choice.
            mascotManager.updateCarView( true, firstCar );
            if ( currentState == 18 )
            {
                if ( gameMode == 2 )
                {
                    mascotManager.unload( 2 );
                    layoutMascot( null, 4 );
                    changeState( 31 );
                    break;
                }
                changeState( 17 );
                break;
            }
            changeState( 24 );
            break;
        case 19:
            changeState( 10 );
            break;
        case 20:
            settingsApplied = false;
            changeState( 4 );
            break;
        case 21:
            changeState( 20 );
            break;
        case 22:
            changeState( 21 );
            break;
        case 23:
            changeState( 22 );
            break;
        case 26:
        case 27:
        case 28:
        case 29:
            // States 26 to 28 close the link first, and all four return to car choice 24.
            if ( currentState != 29 )
            {
                this.midlet.closeLink();
            }
            changeState( 24 );
            break;
        case 30:
            changeState( 9 );
            break;
        case 31:
            changeState( 30 );
            break;
        case 33:
            changeState( 19 );
            break;
        case 37:
            // The results text is dropped, then the case falls through to state 38's return to the
            // solo menu.
            listItems = null;
        case 38:
            changeState( 9 );
            break;
        default:
            break;
        }
        return canceled;
    }

    private void notifyMidlet()
    {
        this.midlet.initRenderer();
    }

    /**
     * Draws the backdrop, bars and header text, then the body of the current state, then the frame
     * lines, the ticker and the logo. Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT.
     */
    private void drawContent( Graphics g )
    {
        g.drawImage( mascotBackground, 0, 0, 20 );

        // Tiles one bar width at a time: the top bar at y 0, the panel 2 px below it, and the
        // bottom bar anchored with 36 (BOTTOM | LEFT) to the screen height.
        for ( int i = 0; i < getWidth(); i += blueBar.getWidth() )
        {
            g.drawImage( blueBar, i, 0, 20 );
            g.drawImage( mascotBackground, i, blueBar.getHeight() + 2, 20 );
            g.drawImage( blueBar, i, getHeight(), 36 );
        }
        if ( description != null )
        {
            int y = blueBar.getHeight() + 3;
            for ( int line = 0; line < description.length; line++ )
            {
                // Header lines are drawn at x 3 below the top bar, one font height apart.
                TextResources.drawText( g, description[line].toUpperCase(), 3, y + line * TextResources.getFontHeight(), 1, 0xFF7F00, true, 0, 20 );
            }
        }
        switch ( currentState )
        {
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 15:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 33:
            if ( menuItems != null && drawCount > 0 )
            {
                int topbar = headerHeight + 3;
                for ( int y = 0; y < listHeight; y++ )
                {
                    // The panel is drawn row by row from the one-row strip with alpha, listX wide,
                    // starting at x 3.
                    g.drawRGB( gradientImage, 0, getMaxWidth() - 6, 3, topbar + y, listX, 1, true );
                }
                topbar += 3;
                int currentX = listX - 6;
                if ( hasScrollbar() )
                {
                    // A scrollbar takes 7 px from the highlight width, and its track sits at listX
                    // - 4.
                    currentX -= 7;
                    drawScrollBar( g, listX - 3 - 1, topbar, listHeight - 6, cursorWindowOffset, menuItems.length - this.listRows );
                }
                for ( int i = 0; i < drawCount; i++ )
                {
                    int pos = ( cursorWindowOffset + i ) % menuItems.length;
                    boolean isSelected = i == cursorPos && itemsHighlight;
                    if ( isSelected )
                    {
                        g.setColor( 0xFFE111 );
                        g.fillRect( 6, topbar, currentX, TextResources.getFontHeight() + 1 );
                    }

                    String buffer = menuItems[pos];
                    // Toggle entries are passed through midlet.localize so they show their current
                    // setting.
                    if ( buffer.equals( TextResources.getString( TextResources.TEXT_SOUND ) ) || buffer.equals( TextResources.getString( TextResources.TEXT_MUSIC ) )
                            || buffer.equals( TextResources.getString( TextResources.TEXT_SCREEN_MODE ) ) || buffer.equals( TextResources.getString( TextResources.TEXT_EFFECTS ) ) )
                    {
                        // toggle entries show their current state
                        buffer = this.midlet.localize( buffer );
                    }
                    TextResources.drawText( g, buffer.toUpperCase(), 9, topbar, 1, isSelected ? 0xFF7F00 : 0xFFFFFF, true, 0, 20 );
                    topbar += TextResources.getFontHeight() + 2;
                }
            }
            // The mascot is painted only when the list leaves its column free.
            if ( !isFullWidthState( currentState ) && !hasTooWideItem() )
                mascotManager.paint( g );
            if ( currentState == 3 )
            {
                // Anchor 33 (BOTTOM | HCENTER) puts the splash 60 px above the bottom edge.
                g.drawImage( TextResources.splashImage, getWidth() / 2, getHeight() - 60, 33 );
            }
            break;
        case 11:
        case 12:
        case 13:
        case 37:
            if ( listItems != null && drawCount > 0 )
            {
                int topbar = headerHeight + 3;
                for ( int y = 0; y < listHeight; y++ )
                {
                    g.drawRGB( gradientImage, 0, getMaxWidth() - 6, 3, topbar + y, listX, 1, true );
                }
                topbar += 3;
                if ( hasScrollbar() )
                    drawScrollBar( g, listX - 3 - 1, topbar, listHeight - 6, cursorPos, listItems.size() - this.listRows );

                for ( int i = 0; i < drawCount; i++ )
                {
                    // cursorPos is the first visible line; the clamp in setFrame keeps cursorPos +
                    // i below the line count.
                    int pos = ( cursorPos + i ) % listItems.size();
                    TextResources.drawText( g, ( (String) listItems.elementAt( pos ) ).toUpperCase(), 6, topbar, 1, 0xFFFFFF, true, 0, 20 );
                    topbar += TextResources.getFontHeight() + 2;
                }
            }
            g.drawImage( TextResources.logoImage, getWidth(), 0, 24 );
            break;
        case 16:
            if ( menuItems != null && drawCount > 0 )
            {
                int topbar = headerHeight + 3;
                for ( int y = 0; y < listHeight; y++ )
                {
                    g.drawRGB( gradientImage, 0, getMaxWidth() - 6, 3, topbar + y, listX, 1, true );
                }
                topbar += 3;
                if ( hasScrollbar() )
                    drawScrollBar( g, listX - 3 - 1, topbar, listHeight - 6, cursorPos, menuItems.length - this.listRows );

                for ( int i = 0; i < drawCount; i++ )
                {
                    // No modulo is needed here, because setFrame keeps cursorPos at or below
                    // length - drawCount.
                    TextResources.drawText( g, menuItems[cursorPos + i].toUpperCase(), 6, topbar, 1, 0xFFFFFF, true, 0, 20 );
                    topbar += TextResources.getFontHeight() + 2;
                }
            }
            g.drawImage( TextResources.logoImage, getWidth(), 0, 24 );
            break;
        case 17:
        case 18:
        case 24:
            mascotManager.paint( g );
            g.setColor( 0 );
            g.fillRect( 0, blueBar.getHeight() + 2, getWidth(), TextResources.lineGap );
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, blueBar.getHeight() + 2 + TextResources.lineGap, getWidth(), 2 );
            // Car names use consecutive text ids starting at TEXT_CAR_NAMES, indexed by the car in
            // view.
            TextResources.drawText( g, TextResources.getString( TextResources.TEXT_CAR_NAMES + mascotManager.carIndex ), getWidth() / 2, blueBar.getHeight() + 2 + 2, 17 );
            // Arrows appear only when another car can be chosen; state 18 needs more than two
            // because the first car is excluded.
            if ( currentState == 17 && carCount > 1 || currentState == 18 && carCount > 2 )
            {
                MascotStageScreen.drawScrollArrows( g, getWidth(), blueBar.getHeight() );
                break;
            }
            if ( currentState == 24 && carCount > 1 )
            {
                MascotStageScreen.drawScrollArrows( g, getWidth(), blueBar.getHeight() );
            }
            break;
        case 26:
        case 27:
        case 29:
        {
            int topbar = headerHeight + 3;
            for ( int y = 0; y < listHeight; y++ )
            {
                g.drawRGB( gradientImage, 0, getMaxWidth() - 6, 3, topbar + y, listX, 1, true );
            }
            TextResources.drawText( g, statusText, getWidth() / 2, getHeight() / 2, 17 );
            if ( currentState >= 3 )
            {
                g.drawImage( TextResources.logoImage, getWidth(), 0, 24 );
            }
            if ( currentState != 29 )
            {
                // progress bar with a moving marker
                g.setColor( 0xFFFFFF );
                // A 100 by 5 px bar is centred under the status text, with the 10 px marker at
                // flashOffset from its left end.
                g.fillRect( getWidth() / 2 - 50, getHeight() / 2 + TextResources.getFontHeight() + 12, 100, 5 );
                g.setColor( 0xFF3333 );
                g.fillRect( getWidth() / 2 - 50 + flashOffset, getHeight() / 2 + TextResources.getFontHeight() + 12, 10, 5 );
            }
            break;
        }
        case 28:
            if ( menuItems != null && drawCount > 0 )
            {
                int topbar = headerHeight + 3;
                for ( int y = 0; y < listHeight; y++ )
                {
                    g.drawRGB( gradientImage, 0, getMaxWidth() - 6, 3, topbar + y, listX, 1, true );
                }
                topbar += 3;
                for ( int i = 0; i < drawCount; i++ )
                {
                    int pos = ( cursorWindowOffset + i ) % menuItems.length;
                    boolean isSelected = i == cursorPos && itemsHighlight;
                    if ( isSelected )
                    {
                        g.setColor( 0xFFE111 );
                        // The highlight spans the screen width minus 12, since this list has no
                        // scrollbar.
                        g.fillRect( 6, topbar, getWidth() - 12, TextResources.getFontHeight() + 1 );
                    }
                    TextResources.drawText( g, menuItems[pos].toUpperCase(), 9, topbar, 1, isSelected ? 0xFF7F00 : 0xFFFFFF, true, 0, 20 );
                    topbar += TextResources.getFontHeight() + 2;
                }
            }
            if ( currentState >= 3 )
            {
                g.drawImage( TextResources.logoImage, getWidth(), 0, 24 );
            }
            break;
        case 30:
        case 31:
        case 32:
        {
            g.setColor( 0xFFFFFF );
            // A black title strip lineGap high, framed by 2 px lines, sits under the top bar.
            g.fillRect( 0, blueBar.getHeight(), getWidth(), 2 );
            g.fillRect( 0, blueBar.getHeight() + 2 + TextResources.lineGap, getWidth(), 2 );
            g.setColor( 0 );
            g.fillRect( 0, blueBar.getHeight() + 2, getWidth(), TextResources.lineGap );
            if ( currentState == 30 )
            {
                TextResources.drawText( g, TextResources.getString( TextResources.TEXT_STATUS ), getWidth() / 2, blueBar.getHeight() + 2 + 2, 17 );
                if ( this.showPrimaryOption )
                {
                    MascotStageScreen.drawScrollArrows( g, getWidth(), blueBar.getHeight() );
                }
            }
            else
            {
                TextResources.drawText( g, this.midlet.playerProfile.getSlotName( caretIndex ), getWidth() / 2, blueBar.getHeight() + 2 + 2, 17 );
            }

            // side panel with crew portrait and logo
            int sideWidth = RaceHud.getPixelWidth( gradientImage2 );
            for ( int i = 0; i < gradientHeight; i++ )
            {
                g.drawRGB( gradientImage2, 0, sideWidth, 0, panelTop + i, sideWidth, 1, true );
            }
            int logoHeight = charsImage.getHeight() + crewLogosImage.getHeight() + 3;
            int y = ( getHeight() - logoHeight ) / 2;
            // Each strip holds four frames. The clip shows one frame, and the image is shifted
            // left by selectedRow frames. Example: charWidth 40 and selectedRow 2 draw the strip
            // 80 px left of the clip, so the third frame shows.
            int charWidth = charsImage.getWidth() / 4;
            int logoWidth = crewLogosImage.getWidth() / 4;
            g.setClip( ( sideWidth - charWidth ) / 2, y, charWidth, charsImage.getHeight() );
            g.drawImage( charsImage, ( sideWidth - charWidth ) / 2 - selectedRow * charWidth, y, 20 );
            int logoY = y + ( charsImage.getHeight() + 3 );
            g.setClip( ( sideWidth - logoWidth ) / 2, logoY, logoWidth, crewLogosImage.getHeight() );
            g.drawImage( crewLogosImage, ( sideWidth - logoWidth ) / 2 - selectedRow * logoWidth, logoY, 20 );
            // The clip is reset so the panels, text and frame lines below are not cut to the logo
            // box.
            g.setClip( 0, 0, getWidth(), getHeight() );

            int topbar = panelTop + 3;
            int textWidth = RaceHud.getPixelWidth( gradientImage3 );
            for ( int i = 0; i < panelHeight; i++ )
            {
                // The text panel starts at x 59, 3 px right of the 56 px side panel.
                g.drawRGB( gradientImage3, 0, textWidth, 59, topbar + i, textWidth, 1, true );
            }
            topbar += 3;
            if ( hasScrollbar() )
            {
                drawScrollBar( g, 56 + panelWidth - 3, topbar, panelHeight - 6, cursorPos, menuItems.length - this.drawCount );
            }
            for ( int i = 0; i < this.drawCount; i++ )
            {
                // Rows are one font height apart here, matching panelRows in buildImages.
                TextResources.drawText( g, menuItems[cursorPos + i], 62, topbar, 20 );
                topbar += TextResources.getFontHeight();
            }
            break;
        }
        case 38:
            if ( menuItems != null && drawCount > 0 )
            {
                int topbar = headerHeight + 3;
                for ( int y = 0; y < listHeight; y++ )
                {
                    g.drawRGB( gradientImage, 0, getMaxWidth() - 6, 3, topbar + y, listX, 1, true );
                }
                topbar += 3;
                if ( hasScrollbar() )
                {
                    drawScrollBar( g, listX - 3 - 1, topbar, listHeight - 6, cursorWindowOffset, menuItems.length - this.listRows );
                }

                // Each row takes two entries, title then value: the title left-aligned at x 9, the
                // value right-aligned with anchor 24 at rightX, moved 7 px left when a scrollbar
                // is shown.
                int pos = 0;
                int rightX = getWidth() - 9;
                if ( hasScrollbar() )
                {
                    rightX -= 7;
                }
                for ( int i = 0; i < drawCount; i++ )
                {
                    TextResources.drawText( g, menuItems[pos++].toUpperCase(), 9, topbar, 1, 0xFFFFFF, true, 0, 20 );
                    TextResources.drawText( g, menuItems[pos++].toUpperCase(), rightX, topbar, 1, 0xFFFFFF, true, 0, 24 );
                    topbar += TextResources.getFontHeight() + 2;
                }
            }
            if ( !isFullWidthState( currentState ) && !hasTooWideItem() )
                mascotManager.paint( g );
            break;
        default:
            break;
        }

        // Frame lines above and below the hint strip, then the black strip that the ticker runs
        // in.
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, blueBar.getHeight(), getWidth(), 2 );
        g.fillRect( 0, getHeight() - blueBar.getHeight() - 4 - TextResources.lineGap, getWidth(), 2 );
        g.fillRect( 0, getHeight() - blueBar.getHeight() - 2, getWidth(), 2 );
        g.setColor( 0 );
        g.fillRect( 0, getHeight() - blueBar.getHeight() - 2 - TextResources.lineGap, getWidth(), TextResources.lineGap );

        // Anchor 36 places the ticker text by its bottom-left corner at the bottom of the strip.
        if ( hint != null )
            TextResources.drawText( g, hint.toUpperCase(), hintX, getHeight() - blueBar.getHeight() - 2, 1, 0xFFFFFF, false, 0, 36 );
        if ( currentState >= 3 && this.showHelpIcon )
        {
            g.drawImage( TextResources.logoImage, getWidth(), 0, 24 );
        }
    }

    /**
     * Resets the overlay row to the given colour at alpha 0, so the first frame of a fade shows no
     * change.
     */
    private void fillFade( int color )
    {
        fadeStep = 0;
        for ( int i = 0; i < animBuffer.length; i++ )
        {
            animBuffer[i] = fadeStep << 24 | color & 0xffffff;
        }
    }

    /**
     * Adds 17 to the alpha and writes it into every pixel, keeping the colour. It takes 15 calls
     * to reach 255 (17 * 15), and it returns false on the call that reaches it. Values out of
     * range are clamped to 255.
     */
    private boolean fadeStep()
    {
        fadeStep += 17;
        if ( fadeStep > 255 || fadeStep < 0 )
        {
            fadeStep = 255;
        }
        for ( int i = 0; i < animBuffer.length; i++ )
        {
            animBuffer[i] = fadeStep << 24 | animBuffer[i] & 0xffffff;
        }
        if ( fadeStep == 255 )
            return false;
        return true;
    }

    private void drawFade( Graphics g )
    {
        // One buffered row is repeated on every scanline. The buffer was sized from the longer side
        // at construction, so it covers the width in either screen mode.
        for ( int i = 0; i < getHeight(); i++ )
        {
            g.drawRGB( animBuffer, 0, getWidth(), 0, i, getWidth(), 1, true );
        }
    }

    /**
     * Chooses the ticker text from the selected entry's label, or from the state when there is no
     * menu, and restarts the ticker at the screen centre.
     */
    private void updateHint()
    {
        if ( menuItems != null )
        {
            int realCursor = ( cursorWindowOffset + cursorPos ) % menuItems.length;
            if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_QUICK_PLAY ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_QUICK_PLAY );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_HOST ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_HOST );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_SOLO ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_SOLO );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_OPTIONS ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_OPTIONS );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_HELP ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_HELP );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_QUIT ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_QUIT );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_NEW_GAME ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_NEW_GAME );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_CONTINUE ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_CONTINUE );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_PLAY ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_PLAY );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_INFO ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_INFO );
            }
            else if ( menuItems[realCursor].equals( TextResources.getString( TextResources.TEXT_ONLINE ) ) )
            {
                hint = TextResources.getString( TextResources.HINT_ONLINE );
            }
            else
            {
                // Entries with no matching label, such as profile names, show an empty hint.
                hint = "";
            }
        }
        else if ( currentState != 17 && currentState != 24 )
        {
            if ( currentState == 18 )
            {
                hint = TextResources.getString( TextResources.HINT_CHOOSE );
            }
            else
            {
                hint = "";
            }
        }
        else
        {
            // The car choice states 17 and 24 show the loading hint.
            hint = TextResources.getString( TextResources.HINT_LOADING );
        }
        hintX = getWidth() / 2;
    }

    /**
     * The panel height is the screen minus both bars with their 2 px gaps, minus 2, minus the hint
     * strip. Example: height 320, bar 20 and lineGap 16 give 320 - 44 - 2 - 16 = 258 px, one bar
     * tile wide.
     */
    private Image createPanelImage( int topColor, int bottomColor )
    {
        return TextResources.composeBackground( blueBar.getWidth(), getHeight() - 2 * ( blueBar.getHeight() + 2 ) - 2 - TextResources.lineGap, topColor, bottomColor, null, 0, 0, false );
    }

    public final void showLoading()
    {
        // The text is set before the state change because resetSelection does not assign
        // statusText for state 29.
        this.statusText = TextResources.getString( TextResources.TEXT_WAIT );
        changeState( 29 );
    }

    public final void setMenuItems( String[] items )
    {
        // The caller's array is copied, and state 28 keeps this copy through resetSelection. The
        // hint is set afterwards because entering the state runs updateHint.
        this.menuItems = new String[items.length];
        System.arraycopy( items, 0, this.menuItems, 0, items.length );
        changeState( 28 );
        hint = TextResources.getString( TextResources.HINT_MENU );
    }

    /**
     * Draws a 4 px track from the list strip and a thumb that shrinks 10 px per hidden row, down
     * to 10 px. Example: height 220 and range 7 give a 150 px thumb with 70 px of travel, 10 px
     * per step, so position 3 puts it 30 px down.
     */
    private void drawScrollBar( Graphics g, int x, int y, int height, int position, int range )
    {
        for ( int i = 0; i < height; i++ )
            g.drawRGB( gradientImage, 0, getMaxWidth() - 6, x, y + i, 4, 1, true );

        int barHeight = Math.max( height - range * 10, 10 );
        // fixed point offset of the thumb within the track
        int ratio = FixedMath.div( FixedMath.fromInt( height - barHeight ), FixedMath.fromInt( range ) );
        int offset = FixedMath.toInt( FixedMath.mul( ratio, FixedMath.fromInt( position ) ) );
        g.setColor( 0xFFFFFF );
        g.fillRect( x, y + offset, 4, barHeight );
    }

    /**
     * True when the active list has more rows than are drawn; state 38 counts title/value pairs.
     */
    private boolean hasScrollbar()
    {
        if ( menuItems != null )
        {
            if ( currentState == 38 )
            {
                return menuItems.length / 2 > drawCount;
            }
            return menuItems.length > drawCount;
        }
        if ( listItems != null )
        {
            return listItems.size() > drawCount;
        }
        return false;
    }

    /**
     * These states draw their list across the full width, with no mascot column.
     */
    private boolean isFullWidthState( int state )
    {
        if ( state != 8 && state != 12 && state != 13 && state != 11 && state != 37 && state != 28
                && state != 26 && state != 27 && state != 29 && state != 38 && state != 16 )
        {
            return false;
        }
        return true;
    }

    /**
     * Measures in uppercase, as the entries are drawn, against the side column width minus 6.
     * Example: width 240 and layout index 0 allow 138 px.
     */
    private boolean hasTooWideItem()
    {
        if ( menuItems == null )
            return false;
        int maxStringWidth = getWidth() * 3 / 5 + offsets[TextResources.getLayoutIndex()] - 6;
        for ( int i = 0; i < menuItems.length; i++ )
        {
            if ( TextResources.getTextWidth( menuItems[i].toUpperCase() ) > maxStringWidth )
                return true;
        }
        return false;
    }

    /**
     * The longer screen side, so buffers made once cover the width in either orientation.
     */
    public final int getMaxWidth()
    {
        return Math.max( getWidth(), getHeight() );
    }

    public final void buildImages( int topC, int botC )
    {
        this.mascotBackground = createPanelImage( topC, botC );
        // headerHeight reserves the taller of the back icon and the bar plus two text lines. For
        // example, bar 20, line 14 and icon 30 give max(30, 48) = 48. With height 320 and
        // separator 16, the list gets 320 - 48 - 20 - 4 - 16 - 6 = 226 px and listRows = 223 /
        // 16 = 13 rows.
        headerHeight = Math.max( TextResources.logoImage.getHeight(), blueBar.getHeight() + 2 * TextResources.getFontHeight() );
        listHeight = getHeight() - headerHeight - blueBar.getHeight() - 4 - TextResources.lineGap - 6;
        gradientImage = RaceHud.createSolidPixels( 6908265, getMaxWidth() - 6, 1, 114 );
        this.listRows = ( listHeight - 3 ) / ( TextResources.getFontHeight() + 2 );
        // The side and text panels fill the space between the bars and hint strips. Example:
        // height 320, bar 20 and lineGap 16 give 320 - 80 = 240 px, starting at y 40.
        this.gradientHeight = getHeight() - 2 * ( blueBar.getHeight() + 4 + TextResources.lineGap );
        this.panelTop = ( getHeight() - gradientHeight ) / 2;
        this.gradientImage2 = RaceHud.createSolidPixels( 6908570, 56, 1, 153 );
        // The text panel width leaves room for the 56 px side panel and 6 px of margin.
        this.panelWidth = getWidth() - 56 - 6;
        this.panelHeight = gradientHeight - 6;
        this.gradientImage3 = RaceHud.createSolidPixels( 6908265, panelWidth, 1, 114 );
        this.panelRows = ( panelHeight - 3 ) / TextResources.getFontHeight();

        // With a manager present, the viewport is resized to the side square and the current state
        // is re-entered, so its layout, text wraps and row counts match the new sizes.
        if ( mascotManager != null )
        {
            this.bgWidth = getWidth() - 3 - ( getWidth() * 3 / 5 + offsets[TextResources.getLayoutIndex()] );
            this.bgHeight = bgWidth;
            mascotManager.setViewport( bgWidth, bgHeight, getWidth() - bgWidth, getHeight() / 2 - bgHeight / 2, renderMascotImage() );
            enterState( this.currentState );
        }
    }

    /**
     * Fills in quick play choices at random: a crew from the owned names, a car among countBoosts,
     * and a slot from the list that matches the crew.
     */
    private void randomizeSelection()
    {
        gameMode = 0;
        String[] pcNames = midlet.playerProfile.getOwnedNames();
        int nameIndex = Math.abs( TextResources.random.nextInt() ) % pcNames.length;
        crewIndex = midlet.playerProfile.indexOfName( pcNames[nameIndex], false );
        // Crew 5 is the value that makes state 17 ask for a second car; here it becomes 2, since
        // quick play goes straight to the race.
        if ( crewIndex == 5 )
            crewIndex = 2;
        firstCar = Math.abs( TextResources.random.nextInt() ) % midlet.playerProfile.countBoosts();
        String[] items;
        if ( crewIndex == 1 )
            items = midlet.playerProfile.getThirdNames();
        else
            items = midlet.playerProfile.getNonThirdNames();
        int itemIndex = Math.abs( TextResources.random.nextInt() ) % items.length;
        // The slot is parsed from the chosen entry's text, and its kind index and group become the
        // grid settings.
        int slot = midlet.playerProfile.parseSlot( items[itemIndex] );
        primaryGroup = midlet.playerProfile.getKindIndex( slot );
        subGroup = midlet.playerProfile.getGroup( slot );
    }
}
