/*
 * Runs a 20-question multiple-choice trivia round for each level from 0 to 4. It draws the
 * question, timer, option boxes and dialogs, and reacts to keys. startLevel picks 20 random rows
 * of the level's question table into questionOrder and shuffles their option columns. loadQuestion
 * turns the next entry into questionText and optionTexts, and onKey judges the selected option,
 * adds 5 points for a right one and raises a feedback dialog. paint calls updateFrame before
 * drawing; it ticks the countdown and, once the dialog closes, loads the next question or ends the
 * level as passed (state 3) or failed (state 4).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class QuizScreen extends State 
{

	private GameScreen screen; //screen reference
	private GameApp owner; //owning screen
	private GameHud hud; //hud reference
	private MapLoader questionDeck; //question table
	/**
	 * Indexed by original option number 0 to 3; while startLevel builds a question it marks each
	 * option column already drawn, so no column is drawn twice for the same question.
	 */
	private boolean[] answered; //options already placed while shuffling
	private String questionText; //text string for the question	
	private String[] optionTexts; //options
	private static int level; //current level
	/**
	 * One row per question slot, 20 in all: entry 0 is the table row, entries 1 to optionCount are
	 * the option column numbers (1 to 4) in display order, and entry optionCount + 1 is the
	 * 1-based display position of the correct option.
	 */
	private static int[][] questionOrder; //question order
	/**
	 * Set by startLevel: 2 on level 0, 3 on level 1 and 4 from level 2 on; it also fixes the width
	 * of each questionOrder row.
	 */
	private static int optionCount; //number of options... 2,3,4
	private static int timeLimit; //time allocated
	private static int targetScore; //target score
	/**
	 * Levels 1 to 4 add to this count rather than reset it, so unused lifelines carry over; level
	 * 0 sets it to 0. Each use spends one, and the three-answer streak in updateFrame earns one.
	 */
	private static int lifelines; //lifelines available
	private SpriteImage questionImage ;
	private SpriteImage clockImage;
	private SpriteImage backgroundImage ;
	private SpriteImage bannerImage ;
	private SpriteImage okImage ;
	private SpriteImage highlightImage ;
	private SpriteImage wrongImage ;
	private SpriteImage questionFrame ;
	private SpriteImage starOne;
	private SpriteImage starTwo;
	private SpriteImage starThree;

	/**
	 * Screen phase: 0 start prompt, 1 answering, 2 time up, 3 level passed, 4 level failed, 6
	 * lifeline choice, 7 notice that an option was removed.
	 */
	private int state; //current state of the question
 
	/**
	 * Millisecond base of the countdown; resumeTimer moves it back by hud.elapsed seconds so
	 * remainingSeconds continues from where pauseTimer left it.
	 */
	private static long startTime;

	private static long remainingSeconds; //long remaining seconds
	private static String message;
	private int minutes; //minutes
	private int seconds; //seconds
	private boolean answeredRight; //answered right or wrong
	private boolean passed; //passed or failed
	/**
	 * Set by loadQuestion and cleared when a lifeline is used, which limits each question to one
	 * lifeline.
	 */
	private boolean questionReady; //lifeline still usable on this question
	private boolean optionRemoved; //option is removed or not
	/**
	 * Set once onKey has judged an answer; while it is true keys are ignored, and updateFrame
	 * moves the round on after the feedback dialog closes.
	 */
	private boolean pendingAnswer; //pendingAnswer     
 
    /**
     * Number of questions loaded so far; loadQuestion increments it after loading, so the question
     * on screen is always entry questionIndex - 1 of questionOrder.
     */
    private int questionIndex = 0;		
    /**
     * Five points per right answer, so 20 questions give at most 100, the scale used by
     * targetScore and the grades in drawResults.
     */
    private int score; //Score
    private Random random;
    /**
     * Cycles 0 to 3 and advances every fifth animTick in state 1; drawQuestion shows that many
     * stars.
     */
    private int starFrame; //star animation frame

    /**
     * Highlighted option in state 1; in state 6 it is 0 for removing an option and 1 for extra
     * time.
     */
    private static int selectedIndex = 0;
    private static int footerHeight = 25;
    private static boolean showBonus;
    private static long lastAnswerTime;
    /**
     * Right answers in the current streak; a wrong answer clears it and a fourth right answer
     * wraps it to 0. At exactly 3, within 30 seconds of lastAnswerTime, updateFrame grants a
     * lifeline.
     */
    private static byte comboCount = 0; //comboCount

    /**
     * Display position stored when an "IRS1" question is answered, and the position an "IRS2"
     * question must match; removeWrongOption shifts it down when an earlier option is taken out.
     */
    private static int correctIndex; //correctIndex
    /**
     * Display position that removeWrongOption took out; onKey adds 1 to choices at or after it to
     * get back the original position.
     */
    private int removedIndex; //option removed by the lifeline
	private static int imageId; //imageId
    // Option box fill and border colors
	private static int colorLight = 0xFFAC801C;
	private static int colorDark = 0xFF0C002F;
	private static int optionSize = 20;
	private static int borderWidth = 2;
    private String feedbackText;	 //feedback text shown for a right answer
	private String wrongText;	//wrong text	

    /**
     * False between pauseTimer and resumeTimer, which stops updateFrame from recomputing
     * remainingSeconds.
     */
    private static boolean timerRunning = true;

    /**
     * Height of the band under the header that holds the question text or image; the option list
     * starts below it. Computed in step 7 of load(int).
     */
    private static int contentTop;

    /**
     * Takes the shared GameScreen and the GameHud held in State.context, and creates the question
     * table holder and random source; images and questions come later from load().
     */
    public QuizScreen(GameApp container)
    {
        screen = GameScreen.instance;
        owner = container;
        hud = (GameHud) State.context;
        
        new MapLoader();
        this.questionDeck = new MapLoader();
        answered = new boolean[4];
        random = new Random();
        // Seeding with the current time makes the question pick and option order differ between
        // runs.
        random.setSeed(System.currentTimeMillis());
    }

	///////////////////// Load Question./////////
	public final void load()
	{
 		// Step 1 makes load(int) fall through every case, so all images and contentTop are ready
 		// before startLevel builds the order. load(int) also sets level from the saved progress in
 		// GameHud.triviaScore. Level 0 opens on the start prompt and later levels go straight to
 		// answering.
 		GameHud.loadStep = 1;
		load(GameHud.loadStep);	
		if(level == 0)
        {
            startLevel();
           state = 0;
        } else
        {
        	startLevel();
        	state = 1;
            
        }
        GameApp.ready = true;
        GameHud.panelVisible = true;
        GameHud.panelIndex = 0;

	}
	
 
    /**
     * Only the question text is dropped here; the images are released by unload.
     */
    public final void release()
    {
    questionText = null;
    }
    
    /**
     * Returns 0 to bound - 1 from the seeded generator; bound must be positive.
     */
    private int randomIndex(int bound)
    {
        return random.nextInt(bound);
    }

    // Applies the row's question type to the chosen order; false asks for another row
    private boolean processRow(int slot, int row)
    {
	// Column 6 of a table row holds its question type. These scratch fields are shared by every
	// cell read in the class, so each read overwrites the previous one.
	answerField = questionDeck.grid[row];
        cellColumn = answerField[6];
        cellRow = cellColumn.entries[0];
        dataField = cellRow.data;
        sizeLimit = cellRow.offset;
		
	String questionType = new String(dataField, 0, sizeLimit);
	System.out.println("Question Type :"+questionType);
        if(questionType.equalsIgnoreCase("NA"))
            return true;
        if(questionType.equalsIgnoreCase("Q"))
        {
            // Entry optionCount + 1 gives the correct option's display position, and that entry
            // gives its column. For example, with 3 options and row {r, 4, 2, 1, 2}, the position
            // is 2 and the column is questionOrder[slot][2] = 2.
            int answerIndex = questionOrder[slot][optionCount + 1];
            int answerColumn = questionOrder[slot][answerIndex];
			
			answerField = questionDeck.grid[row];
			cellColumn = answerField[answerColumn];
			cellRow = cellColumn.entries[0];
			dataField = cellRow.data;
			sizeLimit = cellRow.offset;
			
            String answerText = new String(dataField, 0, sizeLimit);

			// The 1-based slot number is appended to the correct option's text and written back
			// into the cell. loadQuestion and the text match in onKey then read the suffixed text:
			// slot 4 adds " 5".
			String answer = answerText+" "+(slot+1);
			System.out.println("Answer :"+answer);
			cellRow.data = answer.getBytes();
			cellRow.offset = answer.length();
        } else
        if(questionType.equalsIgnoreCase("IR2") || questionType.equalsIgnoreCase("IRS2"))
        {
           // "IR2" and "IRS2" rows are refused as direct picks. The row is released, and false
           // makes startLevel draw another row for this slot; such rows only enter as the row + 1
           // follow-up of an "IR1" or "IRS1" row.
           questionDeck.grid[row][0].dirty = false;
            return false;
        } else
        if(questionType.equalsIgnoreCase("IR1") || questionType.equalsIgnoreCase("IRS1"))
        {
            // the follow-up in row + 1 is scheduled after this question
            if(slot >= 0 && slot < 15)
            {
                   // For slots 0 to 14 the follow-up goes five slots later with the same option
                   // columns and correct position. startLevel then skips that slot because its
                   // entry 0 is no longer -1. For example, an "IR1" row 7 in slot 3 puts row 8 in
                   // slot 8.
                   questionOrder[slot + 5][0] = row + 1;
                for(int j = 1; j <= optionCount + 1; j++)
                    questionOrder[slot + 5][j] = questionOrder[slot][j]; 
            } else{
                    // Slots 15 to 19 have no slot five later. Instead this question moves to a
                    // random slot from 0 to 14, whose row is released, and the follow-up takes the
                    // current slot with the same options.
                    int target = random.nextInt(15);

                    questionDeck.grid[questionOrder[target][0]][0].dirty = false; //unmark displaced
                    questionOrder[target][0] = row; //insert it there...
                    for(int j = 1; j <= optionCount + 1; j++)
                        questionOrder[target][j] = questionOrder[slot][j];

                    questionOrder[slot][0] = row + 1; 
               }
               // Marking row + 1 as used keeps the random draw from also picking the follow-up as
               // a separate question.
               questionDeck.grid[row + 1][0].dirty = true;  
        }
        return true;
    }

    /**
     * Reads entry questionIndex into questionText and optionTexts, then advances questionIndex;
     * questionOrder must already be built and questionIndex must be below 20.
     */
    private void loadQuestion()
    {
        if(showBonus)
            showBonus = false;
        int row = questionOrder[questionIndex][0];
       
        optionTexts = new String[optionCount];

        answerField = questionDeck.grid[row];
        cellColumn = answerField[6];
        cellRow = cellColumn.entries[0];
        dataField = cellRow.data;
        sizeLimit = cellRow.offset;
		String questionType = new String(dataField, 0, sizeLimit);

       answerField = questionDeck.grid[row];
       cellColumn = answerField[0];
       cellRow = cellColumn.entries[0];
       dataField = cellRow.data;
       sizeLimit = cellRow.offset;
       questionText = new String(dataField, 0, sizeLimit);
		
		// For "IMG" rows, column 0 holds a number that Engine.parseIndex reads instead of question
		// text. Only image number 0 has an image to load; any other number leaves questionImage
		// null.
		if (questionType.equalsIgnoreCase("IMG")){
			imageId = Engine.parseIndex(questionText);
		    System.out.println("imgNumber :"+questionText);
		    System.out.println("imgNumber :"+imageId);	

			questionImage = null;
				   switch (imageId) {
	
					case 0:
						questionImage = new SpriteImage();
						questionImage.load(0x3C00);
						break;
					default:
						break;
					}
        }
	// The prefix is added after the image number has been parsed, so it never reaches
	// Engine.parseIndex.
	questionText= "Q.  "+questionText;
      System.out.println("Question:"+questionText);
       // Option i is read from the column stored at entry i, so the display order follows the
       // shuffle made in startLevel.
       for(int i = 1; i <= optionCount; i++)
       {
         int column = questionOrder[questionIndex][i];
			
		 answerField = questionDeck.grid[row];
       	 cellColumn = answerField[column];
       	 cellRow = cellColumn.entries[0];
       	 dataField = cellRow.data;
      	 sizeLimit = cellRow.offset;
       	 optionTexts[i-1] = new String(dataField, 0, sizeLimit);
		 
		 System.out.println("Option "+i+":"+optionTexts[i-1]);
       }
       questionIndex++;
       questionReady = true;
    }

    /**
     * Clears the state of one question before another is built or shown: the removed-option flag,
     * the drawn-option flags and the option texts.
     */
    private void resetAnswers()
    {
        if(optionRemoved)
            optionRemoved = false;
        for(int i = 0; i < 4; i++)
                answered[i] = false;
        optionTexts = null;
    }

    /**
     * Releases the 20 table rows and zeroes score, timer and level settings. level and lifelines
     * are left as they are, so progress and lifelines survive a reset.
     */
    private void resetGame()
    {
        if(questionDeck.grid != null)
            for(int i = 0; i < 20; i++)
                questionDeck.grid[i][0].dirty = false;

        resetAnswers();
        questionIndex = 0;
        score = 0;
        startTime = 0L;
        remainingSeconds = 0L;
        hud.elapsed = 0L;
        timeLimit = 0;
        optionCount = 0;
        targetScore = 0;
        comboCount = 0;
    }
	////////////////////////////////////////////
	////////////////////////////////////////////////
	public final void startLevel()
	{
	int i = level;
	selectedIndex = 0;
	
	resetGame();
	level = i;
	// Level 0 always restarts on the start prompt, whatever state was showing.
	if(level == 0)
          state = 0;
		
	// Each level loads its own question table and sets the option count, the time limit in
	// seconds, the target score and the added lifelines. Level 0 gets no time limit and runs no
	// timer; any other level number keeps the zeroes from resetGame.
	switch(level)
        {
         case 0: 
            questionDeck.release();
            questionDeck.load(0x4000);
            ResourceLoader.flush();
            optionCount = 2;
            timeLimit = 0;
            targetScore = 60;
            lifelines = 0;
          break;

         case 1: 
            questionDeck.release();
            questionDeck.load(0x4400);
            ResourceLoader.flush();
            optionCount = 3;
            timeLimit = 180;
            targetScore = 70;
            lifelines += 1;
          break;

         case 2: 
            questionDeck.release();
            questionDeck.load(0x4800);
            ResourceLoader.flush();
            optionCount = 4;
            timeLimit = 180;
            targetScore = 80;
            lifelines += 2;
          break;

         case 3: 
            questionDeck.release();
            questionDeck.load(0x4C00);
            ResourceLoader.flush();
            optionCount = 4;
            timeLimit = 150;
            targetScore = 90;
            lifelines += 2;
          break;

         case 4: 
            questionDeck.release();
            questionDeck.load(0x5000);
            ResourceLoader.flush();
            optionCount = 4;
            timeLimit = 150;
            targetScore = 100;
            lifelines += 2;
          break;

         default:
          break;
     	}
				
		// Rows are optionCount + 2 wide, but only the first optionCount + 1 entries get -1. An
		// entry 0 of -1 marks a slot that still has to be filled.
		questionOrder = new int[20][optionCount + 2];
		for(i = 0; i < 20; i++)
		{
				for(int j = 0; j < optionCount + 1; j++)
                questionOrder[i][j] = -1;
           }
			
    // Fills each empty slot in turn. It draws an unused row, marks it used, reads its correct
    // option number from column 5, then draws optionCount distinct option columns out of 4 at
    // random.
    for(i = 0; i < 20; i++)
    {
         resetAnswers();
         if(questionOrder[i][0] == -1)
         { 
           int row;
           // This loop draws a new row whenever processRow refuses the one just drawn.
           do
           {
         	// Redraws until an unmarked row comes up, so at least one of the 20 rows must still be
         	// unmarked.
         	do
        		row = randomIndex(20);
         	while(questionDeck.grid[row][0].dirty);

          	questionOrder[i][0] = row;
          	questionDeck.grid[row][0].dirty = true;
           // column 5 holds the number of the correct answer
          	answerField = questionDeck.grid[row];
         	cellColumn = answerField[5];
         	cellRow = cellColumn.entries[0];
         	dataField = cellRow.data;
         	sizeLimit = cellRow.offset;

           // correctAnswer is 1-based (1 to 4) and equals the option's column number, as the
           // column lookup in onKey also assumes.
           int correctAnswer = Engine.parseIndex(new String(dataField, 0, sizeLimit));
           resetAnswers();
           for(int j = 0; j < optionCount; j++)
            {
                int option;
                do
                    option = randomIndex(4);
                while(answered[option]);
                answered[option] = true;
                // If the correct option is drawn, its display position is recorded as j + 1.
                if(option == correctAnswer - 1)
                    questionOrder[i][optionCount + 1] = j + 1;
                questionOrder[i][j + 1] = option + 1;
            }

            // correct answer not drawn: put it in the last slot
            if(!answered[correctAnswer - 1])
            {			
				// For example, on level 0 (2 options), drawing options 3 then 0 gives columns 4
				// and 1. If the correct answer is 2, neither draw matched, so column 1 in the last
				// position becomes 2 and the correct position becomes 2.
				questionOrder[i][optionCount + 1] = optionCount;
                questionOrder[i][optionCount] = correctAnswer;
            }
           } while(!processRow(i, row));
      }
		for(int j = 0; j < optionCount + 2; j++)
				System.out.println(" " + questionOrder[i][j]);
				
		}

     // The timer starts full. On level 0 startTime stays 0, because updateFrame only counts down
     // on other levels.
     hud.elapsed = 0;
     remainingSeconds = timeLimit;
     if(level != 0)
          startTime = System.currentTimeMillis() - hud.elapsed * 1000;
     // Loads slot 0 so a question is ready before the first paint.
     loadQuestion();
	}

	/**
	 * Loads the screen images in steps. It starts at the given step and falls through each later
	 * case, since only case 7 ends in break. Each image is created only while still null, so
	 * repeated calls do not reload it, and GameHud.loadStep counts the steps done.
	 */
	private void load(int loading)
	{
		System.out.println("In load Images............");
		switch(loading)
		{
			case 1:
				// Step 1 also resets question progress and takes the level from
				// GameHud.triviaScore after GameHud.loadScores.
				selectedIndex = 0;
				questionIndex = 0;
				score = 0;
				GameHud.loadScores();
				level = GameHud.triviaScore;
				GameHud.loadStep++;
				
				if(backgroundImage==null)
					{
						backgroundImage = new SpriteImage();
						backgroundImage.load(0x3800);
					}
			case 2:
				if(questionFrame==null)
       					{
        				     	questionFrame = new SpriteImage();
				     		questionFrame.load(0x3C02);
       					}
				GameHud.loadStep++;
			case 3:
				if(highlightImage==null)
				{
					highlightImage = new SpriteImage();
					highlightImage.load(0x3C01);
				}
				GameHud.loadStep++;
			case 4:
				if(okImage==null)
				{
					okImage = new SpriteImage();
					okImage.load(0x3C06);
				}
				GameHud.loadStep++;

			case 5:
				if(starOne == null)
			{
				starOne = new SpriteImage();
				starOne.load(0x3C07);
			}
			if (starTwo == null)
			{
				starTwo = new SpriteImage();
				starTwo.load(0x3C08);
			}
			if (starThree == null)
			{
				starThree = new SpriteImage();
				starThree.load(0x3C09);
			}

				GameHud.loadStep++;
			case 6:
				if(bannerImage==null)
				{
					bannerImage = new SpriteImage();
					bannerImage.load(0x3C05);
				}
				if(wrongImage==null)
				{
					wrongImage = new SpriteImage();
					wrongImage.load(0x3C03);
				}
				
				GameHud.loadStep++;
			case 7:
				if(clockImage==null)
				{
					clockImage = new SpriteImage();
					clockImage.load(0x3C04);
				}
				
				// Centres the free height between the 30-pixel top and the footer, then subtracts
				// the header's extra height. For example, a 320-pixel screen gives (320 - 30 - 25)
				// >> 1 = 132, and a 50-pixel header makes it 132 - 20 = 112.
				int freeHeight = GameHud.screenHeight - 30 - footerHeight;
				contentTop = freeHeight >> 1;
				contentTop -= (owner.headerImage.height - 30);
				// Places the lifeline icons just above the screen; drawState slides them down from
				// here.
				scrollY = 0 - owner.rightButtonImage.height;//off-screen top
				ResourceLoader.flush();
				GameHud.loadStep++;
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the seconds already used in hud.elapsed so resumeTimer can rebuild startTime; for
	 * example, a 180 limit with 150 left stores 30.
	 */
	private void pauseTimer()
    {
        timerRunning = false;
        hud.elapsed = timeLimit - remainingSeconds;
    }

    /**
     * Moves startTime back by hud.elapsed, so the next updateFrame gets the same remaining time:
     * 30 stored against a 180 limit gives 150 again. A timeLimit raised in between therefore shows
     * up as extra seconds.
     */
    private void resumeTimer()
    {
        timerRunning = true;
        startTime = System.currentTimeMillis() - hud.elapsed * 1000;
    }
	
	/**
	 * Selection saved when focus is lost or the pause menu opens; onVisibilityChanged restores it.
	 */
	private int savedSelection;
 
	/**
	 * With true, pauses the round and raises the GameApp pause flags, unless the screen shows the
	 * start prompt, a result, the lifeline choice or a dialog. With false, the round and timer are
	 * reset and the images are dropped, so they must be loaded again before the next paint.
	 */
	public final void onFocusChanged(boolean lostFocus)
 	{
 		if(lostFocus)
        {
			savedSelection = selectedIndex;
         	if(state != 6 && state != 3 && state != 4 && state != 0 && !GameHud.dialogActive)
                    {
                    pauseTimer();
                    GameApp.busy = true;
                    GameApp.ready = true;
                    GameApp.subState = 0;
                    return;
                    }
           }
            else
            {
                    minutes = 0;
                    seconds = 0;
                    startTime = 0L;
                    remainingSeconds = 0L;
                    hud.elapsed = 0L;
                    resetGame();
            System.out.println("In unload Images............");
                    
					unload();
            }
	}
   
	/**
	 * Restores the saved selection and resumes the countdown unless the lifeline choice or the
	 * passed screen is showing.
	 */
	public final void onVisibilityChanged(boolean show)
    {
		selectedIndex = savedSelection;
        if(show && state != 6 && state != 3)
            resumeTimer();
    }
	
	/**
	 * Drops each image that load(int) creates; because load(int) checks each for null, a later
	 * load recreates them.
	 */
	private void unload()
	{
		if(highlightImage!=null) {
			highlightImage = null;
		}
		
				if(backgroundImage!=null)
			{
				backgroundImage = null;
			}
	
				if(starOne!=null)
			{
				starOne = null;
			}

				if(starTwo!=null)
			{
				starTwo = null;
			}
				if(starThree!=null)
			{
				starThree = null;
			}
				if(bannerImage!=null)
			{
				bannerImage = null;
			}
				if(okImage!=null)
			{
				okImage = null;
			}
				if(clockImage!=null)
			{
				clockImage = null;
			}
				if(wrongImage!=null)
			{
				wrongImage = null;
			}
				if(questionFrame!=null)
			{
				questionFrame = null;
			}
	}
	
	/**
	 * The state is advanced before drawing, so each frame shows the result of that frame's timer
	 * and answer checks.
	 */
	public final void paint(Graphics g)
    {
        updateFrame();
        drawState(g); 
    }

    /**
     * Only states 1 and 7 change anything here; other states wait for onKey.
     */
    final void updateFrame()
    {
        switch(state)
        {
         	case 1:
						// animTick also drives the blinking of the selected option box in
						// drawQuestion.
						animTick++;
						if(animTick>100)
							animTick=0;
				
						if((animTick%5)==0)
						{
							starFrame++;
						}
						if(starFrame>3)
						{
							starFrame=0;
						}

            if(level != 0)
            {
	                long now = System.currentTimeMillis();
	                // three right answers within 30 seconds earn a lifeline
	                if(!GameHud.dialogActive && comboCount == 3 && now - lastAnswerTime <= 30000L)
	                {
	                    // This check runs before the pending answer is handled. The bonus dialog
	                    // therefore appears first, and the next question loads, with the timer
	                    // resumed, only after it closes.
	                    answeredRight = false;
	                    comboCount = 0;
	                    lastAnswerTime = 0L;
	                    showBonus = true;
	                    GameHud.dialogActive = true;
	                    lifelines++;
	                    pauseTimer();
	                }
	                if(!GameHud.dialogActive && timerRunning)
	                {
	                   System.currentTimeMillis();
	                   // Remaining time is the limit minus whole seconds since startTime. For
	                   // example, a 150 limit after 95500 ms gives 55, shown as 0:55, and exactly
	                   // 0 switches to the time-up dialog.
	                   remainingSeconds = timeLimit - (now - startTime) / 1000;
	                    minutes = (int)(remainingSeconds / 60);
	                    seconds = (int)(remainingSeconds % 60);
	                    if(remainingSeconds == 0)
	                        state = 2;
	                }
            }
             // Runs once the feedback dialog for a judged answer has closed.
             if(pendingAnswer && !GameHud.dialogActive)
              {
            	  if(questionIndex < 20)
            	{
                // The level fails early once more answers are wrong than the target allows. With
                // targetScore 70, (100 - 70) / 5 + 1 = 7, so after 10 questions with score 15 (3
                // right, 7 wrong) the best reachable total is 65.
                int maxWrongQuestions = (100 - targetScore) / 5 + 1;
                int wrongQuestions = questionIndex - score / 5;
            		if(maxWrongQuestions <= wrongQuestions)
            		{
                    passed = false;
                    state = 4;
                    GameHud.dialogActive = true;
                        GameHud.musicScreen = GameHud.noMusic;
            		}
            		else
                    {
            			resetAnswers();
            			selectedIndex = 0;
                		loadQuestion();
                		resumeTimer();
                    }
                }
            	  else
            	{
            		// All 20 questions are asked. A pass needs score at least targetScore; passing
            		// advances level and stores it in GameHud.triviaScore, so passing level 4
            		// makes level 5 and the finale follows.
            		if(score >= targetScore)
            		{
            			if(GameHud.dialogActive)
                        {
            				GameHud.dialogActive = false;
                        }
            			passed = true;
                    state = 3;
                    if(GameHud.panelIndex != 0)
                    {
						GameHud.panelVisible = true;
                            GameApp.ready = true;
                    }                        
            			GameHud.triviaScore = ++level;
            			if(level > 4)
            				owner.hud.soundManager.play(6);
            		} else
                    {
            			passed = false;
                    state = 4;
                       GameHud.musicScreen = GameHud.noMusic;
                     GameHud.dialogActive = true;
                    }
            	}            
				pendingAnswer = false;
            return;
              }
            break;
        // After the removed-option notice closes, the countdown resumes and answering continues.
        case 7: 
        	if(!GameHud.dialogActive)
        	{
        		resumeTimer();
        		state = 1;
        	}
        	
        	break;
        default:
        	break;
       }
    }
	
    /**
     * Every state except 3 first draws the question screen and then lays its prompt or dialog on
     * top. State 3 draws the results, or a closing frame once the last level is done.
     */
    public final void drawState(Graphics g)
    {
    switch(state)
    {
	    case 0: //Start button 
	      drawQuestion(g);         
	      if(!GameHud.panelVisible)
	      {
	    	  GameScreen.instance.setFont(GameScreen.menuFont);
	    	  GameScreen.textRenderer.layout(GameScreen.strings.getString(76),GameHud.screenWidth - 2*GameHud.borderTotal); 
		      // The start text is wrapped to the screen width minus both borders, framed with 20
		      // pixels of padding, and centred.
		      int h =  GameScreen.textRenderer.getLineCount()*GameScreen.instance.getFontHeight()+20;
		      hud.drawFrame(g,h,GameScreen.strings.getString(15),GameScreen.strings.getString(18) );
		      GameScreen.textRenderer.paint(g, (GameHud.screenWidth-GameScreen.textRenderer.getWidth())>>1,((GameHud.screenHeight-h)>>1)+10, 17);
		      hud.drawNameTags(g, GameScreen.strings.getString(15),GameScreen.strings.getString(18));
	      } 
        break;
	    case 1: //// Main Trivia Screen
	      drawQuestion(g);
	    break;
	    case 6: //Use lifeline state
	      drawQuestion(g);
	      // The lifeline choice has two halves. The left half (strings 51 and 53) matches
	      // selectedIndex 0, which onKey turns into removing an option; the right half (52 and 54)
	      // matches 1, extra time.
	      GameScreen.textRenderer.layout(GameScreen.strings.getString(51),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
	      int leftTextHeight = GameScreen.textRenderer.getLineCount()*screen.getFontHeight();
	      GameScreen.textRenderer.layout(GameScreen.strings.getString(54),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
	      int rightTextHeight = GameScreen.textRenderer.getLineCount()*screen.getFontHeight();
	      // The panel is as tall as two right-hand text blocks plus the button image and padding
	      // on both sides.
	      int height = (rightTextHeight<<1) + owner.rightButtonImage.height + 2*(10+GameHud.borderTotal);
	      hud.drawPanel(g, height, GameScreen.strings.getString(19), GameScreen.strings.getString(24) , GameHud.borderColor, GameHud.outerColor, GameHud.innerColor );
	
	      // Once the hud's panel animation reaches its target, the icons slide down scrollStep
	      // pixels a frame until they sit mid-screen; only then are the labels drawn, with the
	      // selected half in the highlight font.
	      if(GameHud.animStep == GameHud.stepTarget)
	      {
		      if (scrollY < (GameHud.screenHeight-owner.rightButtonImage.height)>>1) 
		      {
		          scrollY += scrollStep;
		      } else 
		      {
		          //snap to the middle of the screen
		          scrollY = (GameHud.screenHeight-owner.rightButtonImage.height)>>1;
		          GameScreen.textRenderer.layout(GameScreen.strings.getString(51),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
		          
		          if(selectedIndex == 0)
		          {
		        	  screen.setFont(GameScreen.highlightFont);
			          GameScreen.textRenderer.layout(GameScreen.strings.getString(51),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
			          GameScreen.textRenderer.paint(g, (GameHud.screenWidth>>2)-(GameScreen.textRenderer.getWidth()>>1), ((GameHud.screenHeight-height)>>1)+10+(leftTextHeight>>1), 17);
		        	  GameScreen.textRenderer.layout(GameScreen.strings.getString(53),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
		        	  GameScreen.textRenderer.paint(g,(GameHud.screenWidth>>2)-(GameScreen.textRenderer.getWidth()>>1), scrollY+(leftTextHeight>>1)+owner.rightButtonImage.height+2, 17);
			          
			          screen.setFont(GameScreen.menuFont);
			          GameScreen.textRenderer.layout(GameScreen.strings.getString(52),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
			  		  GameScreen.textRenderer.paint(g, (GameHud.screenWidth>>2)*3-(GameScreen.textRenderer.getWidth()>>1), ((GameHud.screenHeight-height)>>1)+10+(leftTextHeight>>1), 17); 
			  		  screen.setFont(GameScreen.menuFont);
					  GameScreen.textRenderer.layout(GameScreen.strings.getString(54),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
			  		  GameScreen.textRenderer.paint(g, (GameHud.screenWidth>>2)*3-(GameScreen.textRenderer.getWidth()>>1), scrollY+(leftTextHeight>>1)+owner.rightButtonImage.height+2, 17);
		          }
		          else
		          {
		        	  screen.setFont(GameScreen.menuFont);
			          GameScreen.textRenderer.layout(GameScreen.strings.getString(51),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
			          GameScreen.textRenderer.paint(g, (GameHud.screenWidth>>2)-(GameScreen.textRenderer.getWidth()>>1), ((GameHud.screenHeight-height)>>1)+10+(leftTextHeight>>1), 17);
		        	  GameScreen.textRenderer.layout(GameScreen.strings.getString(53),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
		        	  GameScreen.textRenderer.paint(g,(GameHud.screenWidth>>2)-(GameScreen.textRenderer.getWidth()>>1), scrollY+(leftTextHeight>>1)+owner.rightButtonImage.height+2, 17);
			          
			          screen.setFont(GameScreen.highlightFont);
			          GameScreen.textRenderer.layout(GameScreen.strings.getString(52),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
			  		  GameScreen.textRenderer.paint(g, (GameHud.screenWidth>>2)*3-(GameScreen.textRenderer.getWidth()>>1), ((GameHud.screenHeight-height)>>1)+10+(leftTextHeight>>1), 17); 
					  GameScreen.textRenderer.layout(GameScreen.strings.getString(54),(GameHud.screenWidth>>1) - (GameHud.borderTotal<<1));
			  		  GameScreen.textRenderer.paint(g, (GameHud.screenWidth>>2)*3-(GameScreen.textRenderer.getWidth()>>1), scrollY+(leftTextHeight>>1)+owner.rightButtonImage.height+2, 17);
		          }
		      }
		      //redraw icons
		      ClipDrawer.drawRegion(g, owner.leftButtonImage, (GameHud.screenWidth>>2) - (owner.leftButtonImage.width>>1) - (selectedIndex==0 ? 2:0),  
		              scrollY - (selectedIndex==0 ? 2:0), 0, 0,
		              owner.leftButtonImage.width, owner.leftButtonImage.height, 0);
		      //next button
		      ClipDrawer.drawRegion(g, owner.rightButtonImage, (GameHud.screenWidth>>1) + ((GameHud.screenWidth>>2) - (owner.rightButtonImage.width>>1)) - (selectedIndex==1 ? 2:0), 
		              scrollY - (selectedIndex==1 ? 2:0), 0, 0,
		              owner.rightButtonImage.width, owner.rightButtonImage.height, 0);
	     }
	     break;
	    case 7: //Removed one answer
	      drawQuestion(g);  
	      hud.drawDialog(g, message, GameScreen.strings.getString(18), GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, false);
	    break;
	    case 2:////Time up screen
	      drawQuestion(g);
	      hud.drawDialog(g, GameScreen.strings.getString(33), GameScreen.strings.getString(15), GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
	    break;
	  
	    case 4: // EndState-2
	        drawQuestion(g);
	        hud.drawDialog(g, GameScreen.strings.getString(49), GameScreen.strings.getString(20), GameScreen.strings.getString(23), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, true);
	        break;

	    case 3: //Winner Screen ---EndState 1 
        // level was already advanced when the level was passed, so a value above 4 here means the
        // last level is done.
        if(level <= 4)
         {
        	drawResults(g);     
	        break;
         }
        else
         {
        	 ClipDrawer.drawRegion(g, owner.backdropImage, 0, 0, 0, 0, owner.backdropImage.width, owner.backdropImage.height, 0);
        	 GameScreen.instance.setFont(GameScreen.menuFont);
       	     GameScreen.textRenderer.layout(GameScreen.strings.getString(75),GameHud.screenWidth - 2*GameHud.borderTotal); 
   		     int frameHeight =  questionFrame.height + GameScreen.textRenderer.getLineCount()*GameScreen.instance.getFontHeight()+30;
   			 hud.drawFrame(g,frameHeight,GameScreen.strings.getString(15),GameScreen.strings.getString(18) );
   			 int textTop = ((GameHud.screenHeight-frameHeight)>>1)+10;
        	 GameScreen.textRenderer.paint(g, (GameHud.screenWidth-GameScreen.textRenderer.getWidth())>>1, ((GameHud.screenHeight-frameHeight)>>1)+10, 17);
        	 ClipDrawer.drawRegion(g, questionFrame, (GameHud.screenWidth-questionFrame.width)>>1, textTop+GameScreen.textRenderer.getLineCount()*GameScreen.instance.getFontHeight(), 
        			  0, 0, questionFrame.width, questionFrame.height, 0);
        	 break;
         }
    default:
        break;
    }
    }
 
    /**
     * Draws the shared question screen: background, header, question text or image, stars, option
     * boxes with wrapped texts, soft-key labels, any answer dialog and the progress bar. It reads
     * entry questionIndex - 1, so loadQuestion must have run at least once.
     */
    private void drawQuestion(Graphics g)
    {
				ClipDrawer.drawRegion(g, backgroundImage, 0, 0, 0, 0, backgroundImage.width, backgroundImage.height, 0);
                ClipDrawer.drawRegion(g, backgroundImage, backgroundImage.width, 0, 0, 0, backgroundImage.width, backgroundImage.height, 2);

			drawHeader(g) ;
			if(level!=4)
				ClipDrawer.drawRegion(g, owner.headerImage, 18, 0, 0, 0, owner.headerImage.width, owner.headerImage.height, 0);
			else
				ClipDrawer.drawRegion(g, owner.sideImage, 18, 0, 0, 0, owner.sideImage.width, owner.sideImage.height, 2);
			
			g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
    
    	int row = questionOrder[questionIndex-1][0];
	answerField = questionDeck.grid[row];
    cellColumn = answerField[6];
    cellRow = cellColumn.entries[0];
    dataField = cellRow.data;
    sizeLimit = cellRow.offset;
    String questionType = new String(dataField, 0, sizeLimit);
	
        if(questionType.equalsIgnoreCase("IMG")) {		
		int imageX = (GameHud.screenWidth-questionImage.width)>>1;
        // The image is centred horizontally and within the contentTop band below the header, with
        // "Q. " drawn just to its left.
        int imageY = 30+(owner.headerImage.height-30)+((contentTop-questionImage.height)>>1);
		
         String header = "Q. ";
         screen.setFont(GameScreen.highlightFont);
         screen.drawString(g, header, imageX - screen.stringWidth(header), imageY, 20);
         ClipDrawer.drawRegion(g, questionImage, imageX, imageY, 0, 0, questionImage.width, questionImage.height, 0);
	}
    else {
        screen.setFont(GameScreen.highlightFont);
        if(level!=4)
        	GameScreen.textRenderer.layout(questionText,GameHud.screenWidth-((18)<<1)); 
        else
        	GameScreen.textRenderer.layout(questionText,GameHud.screenWidth-((18)<<1)); 
		
	    int textY =  (GameScreen.textRenderer.getLineCount()*screen.getFontHeight());
		// The text block is centred in the contentTop band. For example, 3 lines of 16 pixels in a
		// 112 band under a 50-pixel header start at 30 + 20 + 32 = 82.
		textY = 30 +(owner.headerImage.height-30) +((contentTop-textY)>>1);
		GameScreen.textRenderer.paint(g, 18, textY, 20);
	}
	
				int iconY = contentTop+owner.headerImage.height-10;
				
				if(level!=4)
					ClipDrawer.drawRegion(g, owner.sideImage, GameHud.screenWidth-18-owner.sideImage.width, iconY, 0, 0, owner.sideImage.width, owner.sideImage.height, 0);
				else
					ClipDrawer.drawRegion(g, wrongImage, GameHud.screenWidth-18-wrongImage.width, iconY, 0, 0, wrongImage.width, wrongImage.height, 0);

				// The number of stars follows starFrame: none at 0, then one, two and three.
				if(starFrame > 0)
				{
				  ClipDrawer.drawRegion(g, starOne, GameHud.screenWidth-18-owner.sideImage.width - (starOne.width>>1), iconY+starOne.height+2,
		                  0, 0, starOne.width, starOne.height, 0);
				}
				
				if(starFrame >= 2)
				{
					ClipDrawer.drawRegion(g, starTwo, GameHud.screenWidth-18-owner.sideImage.width - (starOne.width>>1)-starTwo.width, iconY,
		                  0, 0, starTwo.width, starTwo.height, 0);
				}
				if(starFrame >= 3)
				{
					ClipDrawer.drawRegion(g, starThree, GameHud.screenWidth-18-owner.sideImage.width- (starOne.width+(starTwo.width>>1))-starThree.width, iconY-starThree.height,
		                  0, 0, starThree.width, starThree.height, 0);
				}
		
				g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
		
				int optionY = contentTop+owner.headerImage.height+7;
				int lineCount = 0; 
				// After a removal the texts were shifted down by one, so one option fewer is
				// drawn.
				int max = optionRemoved ? optionCount-1:optionCount;
				
				for(int j = 0 ; j <max ;j++)
				{
						// Each option starts 10 pixels below the line count of the previous
						// option's wrapped text; the first has no previous text.
						optionY = optionY + screen.getFontHeight()*lineCount + 10;
						int boxY = optionY - optionSize/4;
						screen.setFont(GameScreen.menuFont);
		
						if(j != selectedIndex)
						{
								GameHud.painter.drawWithAlpha(g, 0x12, boxY, optionSize, optionSize, colorDark, true);
								GameHud.painter.drawWithAlpha(g, 0x12 + borderWidth, boxY + borderWidth, optionSize - 2*borderWidth, optionSize - 2*borderWidth, colorLight, true);
						}
						else
						{
								// selected option blinks
								if(animTick%6>3 && !GameHud.dialogActive)
								{
										// On ticks 4 and 5 of every 6, the selected box is drawn
										// half-size; otherwise the full red-bordered box is drawn.
										GameHud.painter.drawWithAlpha(g, 0x12 + (optionSize/4), boxY + (optionSize/4), optionSize/2, optionSize/2, 0xFFDE3821, true);
										GameHud.painter.drawWithAlpha(g, 0x12 + (borderWidth/2) + (optionSize/4), boxY + (borderWidth/2) + (optionSize/4), (optionSize/2) - borderWidth, (optionSize/2) - borderWidth, colorLight, true);
		
								}
								else
								{
										GameHud.painter.drawWithAlpha(g, 0x12, boxY, optionSize, optionSize, 0xFFDE3821, true);
										GameHud.painter.drawWithAlpha(g, 0x12 + borderWidth, boxY + borderWidth, optionSize - 2*borderWidth, optionSize - 2*borderWidth, colorLight, true);
								
									// While the answer dialog is up in state 1, the highlight
									// image marks the chosen box.
									if(GameHud.dialogActive && !GameApp.busy && !GameApp.ready && state == 1)
										ClipDrawer.drawRegion(g, highlightImage, 0x12 + borderWidth, boxY-1, 0, 0, highlightImage.width, highlightImage.height, 0);
								}
						}
		
				// Until an option's top passes iconY plus the button image height, its wrap width
				// also leaves room for the side icon (wrongImage on level 4).
				if(level!=4)
					{GameScreen.textRenderer.layout(optionTexts[j],(GameHud.screenWidth-(optionY>(iconY+owner.rightButtonImage.height) ? 0: owner.sideImage.width))-((18)<<1)-optionSize-5);}
				else
					{GameScreen.textRenderer.layout(optionTexts[j],(GameHud.screenWidth-(optionY>(iconY+owner.rightButtonImage.height) ? 0: wrongImage.width))-((18)<<1)-optionSize-5);}

						int textX =  0x12+optionSize+5;
		
				GameScreen.textRenderer.paint(g, textX, optionY, 20);
		
				lineCount  =GameScreen.textRenderer.getLineCount();
		
				}
				
				// The second soft-key label is string 17 while a lifeline can still be used on
				// this question, and string 18 otherwise.
				if(!GameHud.dialogActive && !GameApp.ready && !GameHud.panelVisible && state == 1)
						 if(questionReady && lifelines>0)
						 	hud.drawNameTags(g, GameScreen.strings.getString(16),GameScreen.strings.getString(17));
						 else hud.drawNameTags(g, GameScreen.strings.getString(16),GameScreen.strings.getString(18) );
		
				// Dialog text in order of priority: praise for a right answer, then the streak
				// bonus, then the wrong-answer text.
				if(GameHud.dialogActive && state ==1 &&!GameApp.ready)
						{
						if(answeredRight)
										hud.drawDialog(g, feedbackText, GameScreen.strings.getString(18),GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, false);
						else if(showBonus)
										hud.drawDialog(g, GameScreen.strings.getString(57), GameScreen.strings.getString(18), GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, false);
						else if(!answeredRight)
										hud.drawDialog(g, wrongText, GameScreen.strings.getString(18), GameScreen.strings.getString(18), GameHud.borderColor, GameHud.outerColor, GameHud.innerColor, false);
				}
		
				// progress bar: questions asked in red, scored in green
				int barY = GameHud.screenHeight-8-3;
				int barX = (GameHud.screenWidth-142)>>1;
				// The bar is 142 pixels wide. Red covers the questions before the current one and
				// green the right answers. For example, on question 11 with score 40, red is 142 *
				// 10 / 20 = 71 and green is 142 * 8 / 20 = 56.
				GameHud.painter.drawWithAlpha(g, barX, barY, 142, 4, GameHud.borderColor, true);
				int barWidth = 142*((questionIndex-1))/ 20;
				GameHud.painter.drawWithAlpha(g, barX, barY, barWidth, 4, 0xffff0000, true); 
				
				barWidth = 142*(score/5)/ 20;
				GameHud.painter.drawWithAlpha(g, barX, barY, barWidth, 4, 0xff00ff00, true);
    }
	
	 /**
	  * Picks a right-answer text (strings 25 to 28) or a wrong-answer text (29 to 32) according to
	  * answeredRight, which must be set first. From level 4 on, only the first two of each are
	  * drawn.
	  */
	 private String randomFeedback()
    {
        String result = "";
		int num = level < 4 ? randomIndex(4) : randomIndex(2); 

        if(answeredRight)
            switch(num)
            {
             case 0:
                result = GameScreen.strings.getString(25);
              break;

             case 1:
                result = GameScreen.strings.getString(26);
              break;

             case 2:
                result = GameScreen.strings.getString(27);
              break;

             case 3:
                result = GameScreen.strings.getString(28);
              break;

             default:
              break;
            }
        else
            switch(num)
            {
             case 0:
                result = GameScreen.strings.getString(29);
                break;

             case 1:
                result = GameScreen.strings.getString(30);
              break;

             case 2:
                result = GameScreen.strings.getString(31);
              break;

             case 3:
                result = GameScreen.strings.getString(32);
              break;

             default:
              break;
            }
        return result;
    }

		/**
		 * Draws the clock image right-aligned with its bottom at y 30, the remaining time next to
		 * it except on level 0, and the question count out of 20 for every question type except
		 * "Q".
		 */
		private void drawHeader(Graphics g)
    {
				int row = questionOrder[questionIndex-1][0];
				//get the associated question type
		answerField = questionDeck.grid[row];
				cellColumn = answerField[6];
				cellRow = cellColumn.entries[0];
				dataField = cellRow.data;
				sizeLimit = cellRow.offset;
				String questionType = new String(dataField, 0, sizeLimit);
		
	 screen.setFont(GameScreen.hudFont);
				int clockHalf = clockImage.width>>1;
				int clockRest = clockImage.width - clockHalf;				
				int clockX = GameHud.screenWidth - 18 - clockImage.width;
				ClipDrawer.drawRegion(g, clockImage, clockX, 30 - clockImage.height, 0, 0, clockImage.width, clockImage.height, 0);
				
				int textY = 30 - clockImage.height + ((clockImage.height - screen.getFontHeight())>>1);
				if (level!=0) 
				{ 
					if(seconds < 10)
					{
						// Seconds below 10 get a leading zero, so 125 seconds left shows as 2:05.
						screen.drawString(g, GameScreen.strings.getString(34)+" "+minutes+":0"+seconds, clockX + clockHalf + (clockRest>>1), textY, 17);
					}
					else
					{
						screen.drawString(g, GameScreen.strings.getString(34)+" "+minutes+":"+seconds, clockX + clockHalf + (clockRest>>1), textY, 17);
					}
				}
				if(!questionType.equalsIgnoreCase("Q"))
					screen.drawString(g, GameScreen.strings.getString(35)+" "+questionIndex+"/"+20, GameHud.screenWidth - clockImage.width -18+clockHalf/2, textY, 17);				
    }

  /**
   * Scratch fields for reading one table cell: answerField is a row, cellColumn one column of it,
   * cellRow that column's first entry, and dataField and sizeLimit its bytes and length.
   */
  private byte[] dataField; //data field
  private int sizeLimit; //size limit
  private ItemState answerField[]; //answer field
  private DataChunk cellRow; //cell entry
  private ItemState cellColumn;
 
  /**
   * Frame counter from 0 to 100, advanced in state 1.
   */
  private int animTick = 0;

  //for scrolling 
  private int scrollY = -50;
  /**
   * Slide speed of the lifeline icons: an eighth of the screen height per frame, for example 40
   * pixels on a 320-pixel screen.
   */
  private int scrollStep = (GameHud.screenHeight>>1)/4;
  
  /**
   * Shows the passed-level summary: two stacked boxes, the banner, an underlined title, the level
   * name and grade, and the OK image. level was advanced on passing, so the name is looked up with
   * level - 1.
   */
  private void drawResults(Graphics g)
    {
		ClipDrawer.drawRegion(g, owner.backdropImage, 0, 0, 0, 0, owner.backdropImage.width, owner.backdropImage.height, 0);
        screen.setFont(GameScreen.highlightFont);

		int w = GameHud.screenWidth - ((GameHud.borderTotal+10)<<1);
		int x = GameHud.screenWidth-w;
		x >>= 1;

		int h = GameHud.screenHeight - footerHeight - GameHud.borderTotal - 10;
		int y = GameHud.screenHeight - clockImage.height - h;
		y >>= 1;
		GameHud.painter.drawWithAlpha(g, x, y, w, h, GameHud.noColor, true);

		w = GameHud.screenWidth - ((GameHud.borderTotal+10+15)<<1);
		x = GameHud.screenWidth-w;
		x >>= 1;

		h = GameHud.screenHeight - footerHeight - GameHud.borderTotal - 40;
		y = GameHud.screenHeight - clockImage.height - h;
		y >>= 1;
		GameHud.painter.drawWithAlpha(g, x, y, w, h, 0xFF999999, false);
		ClipDrawer.drawRegion(g, bannerImage, x+w-bannerImage.width-5, y+h-bannerImage.height-5, 0, 0, bannerImage.width, bannerImage.height, 0);
		
		screen.setFont(GameScreen.hudFont);
		screen.drawString(g, GameScreen.strings.getString(90), x + w/2, y-10+((owner.headerImage.height-screen.getFontHeight())>>1), 17);
		// Drawing the title again one pixel to the right makes it look bold.
		screen.drawString(g, GameScreen.strings.getString(90), x + w/2+1, y-10+((owner.headerImage.height-screen.getFontHeight())>>1), 17);
		// underline the title
		GameHud.painter.drawWithAlpha(g, x+((w-screen.stringWidth(GameScreen.strings.getString(90)))>>1), y-10+((owner.headerImage.height-screen.getFontHeight())>>1)+screen.getFontHeight()-1,screen.stringWidth(GameScreen.strings.getString(90)),2, 0xff000000, true);
	         
		String levelName, grade;
		levelName=""; grade = "B";
        switch(level-1)
        {
            case 0: levelName = GameScreen.strings.getString(44); break;
            case 1: levelName = GameScreen.strings.getString(45); break;
            case 2: levelName = GameScreen.strings.getString(46); break;
            case 3: levelName = GameScreen.strings.getString(47); break;
            case 4: levelName = GameScreen.strings.getString(48); break;
            default:break;
        }

        // Grades: 100 gives A+, 90 to 99 A, 80 to 89 B+, 70 to 79 B and 60 to 69 C; anything lower
        // keeps the initial B.
        if(score == 100)		 grade="A+";
        if(score >= 90 && score < 100) grade="A";
        if(score >= 80 && score < 90 ) grade="B+";
        if(score >= 70 && score < 80 ) grade="B";
        if(score >= 60 && score < 70 ) grade="C";

        String congrats = "    "+GameScreen.strings.getString(87)+ " \""+levelName + "\" "+GameScreen.strings.getString(88)+" " + "\""+grade+"\"."+ "\n\n" +GameScreen.strings.getString(89);

		GameScreen.textRenderer.layout(congrats,w-10);
		int textHeight = screen.getFontHeight()*GameScreen.textRenderer.getLineCount();
        GameScreen.textRenderer.paint(g, GameHud.borderTotal+10+5+15, y + ((h-textHeight)>>1), 17);
		    
		ClipDrawer.drawRegion(g, okImage, x+5, y+h-okImage.height-5, 0, 0, okImage.width, okImage.height, 0);
        
        hud.drawNameTags(g, GameScreen.strings.getString(15),GameScreen.strings.getString(18));
    }
	
    
    /**
     * Picks a random display position other than the correct one and shifts the later texts down
     * over it; for example, removing position 1 from A, B, C, D leaves A, C, D shown. On "IRS2"
     * questions the pick is redrawn until it differs from correctIndex, which moves down by one if
     * an earlier option went.
     */
    private void removeWrongOption()
    {
        int wrong;
        do
            wrong = random.nextInt(optionCount);
        while(wrong == questionOrder[questionIndex - 1][optionCount + 1] - 1);
				message =  GameScreen.strings.getString(55) ;
        int removed = wrong;
        int row = questionOrder[questionIndex-1][0];
		answerField = questionDeck.grid[row];
	cellColumn = answerField[6];
	cellRow = cellColumn.entries[0];
	dataField = cellRow.data;
	sizeLimit = cellRow.offset;
        String questionType = new String(dataField, 0, sizeLimit);

        while(questionType.equalsIgnoreCase("IRS2") && removed == correctIndex)
            removed = random.nextInt(optionCount);
        removedIndex = removed;

        for(int i = removed; i < optionCount - 1; i++)
            optionTexts[i] = optionTexts[i + 1];

        if(questionType.equalsIgnoreCase("IRS2") && removed < correctIndex)
            correctIndex--;
    }

	/**
	 * Keys are handled only while no dialog is up and no answer is waiting. Codes come in pairs
	 * that act alike, and each pair's effect depends on state: moving the selection, answering,
	 * settling end-of-level screens, or opening and applying a lifeline.
	 */
	public final void onKey(int keyCode)
	{ 
		if(GameHud.dialogActive)
            return;
        if(pendingAnswer)
            return;
		
		switch(keyCode)
        {
		case 1:	
		case 18:
			// Moving up from the first option wraps to the last one shown, which is optionCount -
			// 2 after a removal.
			if(state == 1)
			{
				selectedIndex--;
		            if(selectedIndex < 0)
		            	if(!optionRemoved)
		                    selectedIndex = optionCount-1;
		        		else selectedIndex = optionCount-2;
			}
			break;
		case 2:
		case 20:
			// In the lifeline choice, these keys and the next pair toggle selectedIndex between 0
			// and 1.
			if(state == 6)
			{
					selectedIndex--;
		            if(selectedIndex < 0)
		            	selectedIndex = 1;
			}
			break;
		case 5: 
		case 22: 
			if(state == 6)
            {
                        selectedIndex++;
                        if(selectedIndex>=2)
                           selectedIndex=0;
            }
			break;
		case 6: 
		case 24:
			if(state == 1)
            {
				selectedIndex++;
				if(selectedIndex >= (!optionRemoved ? optionCount : optionCount - 1))
					selectedIndex = 0;
            }
			break;
		case 8: 
		case 21: 
                switch(state)
                {
                 //start
                 case 0:
                        state = 1;
                  break;
                 case 1: 
                                        // The countdown stops while the answer is judged and its
                                        // dialog shows; updateFrame resumes it when the next
                                        // question loads.
                                        pauseTimer();
                                        int choice = selectedIndex;
                        int row = questionOrder[questionIndex-1][0];
                        //get the associated question type
                       answerField = questionDeck.grid[row];
                       cellColumn = answerField[6];
                       cellRow = cellColumn.entries[0];
                       dataField = cellRow.data;
                       sizeLimit = cellRow.offset;
                       final String questionType = new String(dataField, 0, sizeLimit);
                       // "IRS1" answers always count as right. The chosen position goes into
                       // correctIndex, raised by one when an earlier option was removed, so it
                       // names the original position: removedIndex 1 and choice 2 store 3.
                       if(questionType.equalsIgnoreCase("IRS1"))
                       {
                                        correctIndex = optionRemoved && choice >= removedIndex ? choice + 1 : choice;
                           answeredRight = true;
                           feedbackText = randomFeedback();
                           owner.hud.soundManager.play(1);
                           score += 5;
                           // The streak's 30-second window starts at its first right answer.
                           if(comboCount == 0)
                               lastAnswerTime = System.currentTimeMillis();
                           if(++comboCount > 3)
                           {
                               comboCount = 0;
                           } 
                       } else if(questionType.equalsIgnoreCase("IRS2"))
                       {
                                        //Answer was same as the stored value
                           if(choice == correctIndex)
                           {
                               answeredRight = true;
                               feedbackText = randomFeedback();
                               owner.hud.soundManager.play(1);
                               score += 5;
                               if(comboCount == 0)
                                   lastAnswerTime = System.currentTimeMillis();
                               if(++comboCount > 3)
                                   comboCount = 0;
                                } else
                                {
                                    // A wrong answer breaks the streak and clears its 30-second
                                    // window.
                                    comboCount = 0;
                                    lastAnswerTime = 0L;
                                    answeredRight = false;
                                    wrongText = randomFeedback();
                                    owner.hud.soundManager.play(2);
                                }
                       } else
                       {
                           // Other types compare the chosen text, ignoring case, with the text of
                           // the column named in column 5; a match ends the loop on its first
                           // pass.
                           for(int i = 0; i < 4; i++)
                          {
                         	    answerField = questionDeck.grid[row];
		       					cellColumn = answerField[5];
	         					cellRow = cellColumn.entries[0];
         						dataField = cellRow.data;
	         					sizeLimit = cellRow.offset;
                                                        int answerColumn = Engine.parseIndex(new String(dataField, 0, sizeLimit));
                         		  answerField = questionDeck.grid[row];
        						cellColumn = answerField[answerColumn];
		        				cellRow = cellColumn.entries[0];
         						dataField = cellRow.data;
         						sizeLimit = cellRow.offset;
                       			final String answer = new String(dataField, 0, sizeLimit);
                              if(optionTexts[choice].equalsIgnoreCase(answer))
                    {
                                        answeredRight = true;
                                        feedbackText = randomFeedback();
                                        owner.hud.soundManager.play(1);
                                        score += 5;
                                        if(comboCount == 0)
                                            lastAnswerTime = System.currentTimeMillis();
                                        if(++comboCount > 3) comboCount = 0;
                                        
                                        break;
                    }
                    else
                    {
                                                comboCount = 0;
                                                lastAnswerTime = 0L;
                                                answeredRight = false;
                                                wrongText = randomFeedback();
                                                owner.hud.soundManager.play(2);
                                            }
                                }
                       }
                       // From here updateFrame handles the answer once the feedback dialog closes,
                       // and onKey ignores keys until then.
                       pendingAnswer =true;
                       GameHud.dialogActive = true;
                  break;
                 default:
                  break;
            	}
				// Fire in states 6, 3 and 2 is handled below, after the switch above, which only
				// changes states 0 and 1.
				if(state==6)
                {   
                    hud.reset();
					scrollY = 0 - owner.rightButtonImage.height;
					if(selectedIndex ==1)
					{
						// Extra time raises timeLimit by 30 while hud.elapsed stays the same, so
						// resumeTimer yields 30 more seconds remaining.
						timeLimit += 30;
						state = 1;
						resumeTimer();
					}
					if(selectedIndex==0) {
						// remove unwanted option...
						optionRemoved = true;
						removeWrongOption();
						state = 7;
						GameHud.dialogActive = true;
						pauseTimer();//keep the timer from ticking while the dialog is over 
					}
					// Either choice uses up this question's lifeline and one from the count.
					questionReady = false; //disable the lifeline
					lifelines --;
				} else
				if(state==3)
                {
                    if(!passed) {
						break;
					}
					
					// Up to level 4, the already advanced level is saved through
					// GameHud.saveScores and started. After that, MenuScreen.menuState is set to 6
					// and State.switchToState(2) leaves this screen.
					if(level <=4)
					{
						if (level<=4)
							{
							GameHud.triviaScore = level;
							GameHud.saveScores();
							}
							startLevel();
							owner.dialog.restart();
							GameApp.ready = true;
						GameHud.panelVisible = true;
						state = 1;
						
					} else
					{
					   MenuScreen.menuState = 6;
                       State.switchToState(2);
                       GameHud.musicScreen = 2;
                       SoundManager.stop();
                       owner.hud.soundManager.play(0);
					}
					
				} else
				if(state==2)
                {
                    // Time up settles the level by the score so far, the same rule updateFrame
                    // applies after the 20th question.
                    hud.reset();
					if(score >= targetScore)
					{
						passed = true;
						GameHud.triviaScore = ++level;
						if(level > 4)
						{
							System.out.println("inside here jdoe");
							owner.hud.soundManager.play(6);
						}
						state = 3;
						if(GameHud.panelIndex != 0) {
							GameHud.panelVisible = true;
							GameApp.ready = true;
						}
					}
					else
					{
						passed = false;
						state = 4;
                           GameHud.musicScreen = GameHud.noMusic;
                    }
				} 
				break;
			case 27: 
				switch (state) {
					case 0:
						state = 1;
						break;
					// Retrying restarts the same level, since level only advances on a pass.
					case 4: 
						 hud.reset();
										  startLevel();
										  pauseTimer();
										  owner.dialog.restart();
										  GameApp.ready = true;
												  GameHud.panelVisible = true;
												  state = 1;        	
										  GameHud.musicScreen = 1;
					break;
					case 6:
                                        //lifeline mode
										hud.reset();
										scrollY = 0 - owner.rightButtonImage.height;
										if(selectedIndex ==1)
										{
											timeLimit += 30;
											state = 1;
											resumeTimer();
										}
										if(selectedIndex==0) {
                                            // remove unwanted option...
											optionRemoved = true;
											removeWrongOption();
											state = 7;
											GameHud.dialogActive = true;
											pauseTimer();//keep the timer from ticking while the dialog is over 
										}
										questionReady = false; //disable the lifeline
										lifelines --;
										 break;
					// Pauses the round with the same GameApp flags as losing focus, keeping the
					// selection for onVisibilityChanged.
					case 1:
                                            savedSelection = selectedIndex;
                                            selectedIndex = 0;
                                            pauseTimer();
                                            GameApp.subState = 0;
                                            GameApp.busy = true;
                                            GameApp.ready = true;
					break; 
					case 3: 
						if(passed){
							if(level <=4)
							{
								if (level<=4)
									{
									System.out.println("I am here in Save Data...");
									GameHud.triviaScore = level;
									GameHud.saveScores();
									}
									startLevel();
									owner.dialog.restart();
									GameApp.ready = true;
								GameHud.panelVisible = true;
								state = 1;
								
							} else
							{
							   MenuScreen.menuState = 6;
							State.switchToState(2);
							 GameHud.musicScreen = 2;
											   SoundManager.stop();
											   owner.hud.soundManager.play(0);
							}
						}
					break; 
					case 2: 
						hud.reset();
						if(score >= targetScore)
						{//win
							passed = true;
							GameHud.triviaScore = ++level;
							if(level > 4)
								owner.hud.soundManager.play(6);
							state = 3;
							if(GameHud.panelIndex != 0) {
								GameHud.panelVisible = true;
								GameApp.ready = true;
							}
						}
						else
						{
							passed = false;
							state = 4;
					        GameHud.musicScreen = GameHud.noMusic;
					    }
						break;
					default:
						break;
				}
				break;
			case 29:
				switch (state) {
                	case 1: 
                		// Opens the lifeline choice only if lifelines remain and none was used on
                		// this question; the timer stops while choosing.
                		if(lifelines > 0 && questionReady)
                		{
                			selectedIndex = 0;
                	 		pauseTimer();
                 			state = 6;
                 			GameHud.dialogActive = true;
                		}
                 break;
					// On the failed screen this key leaves to the menu instead of retrying.
					case 4: 
						hud.reset();
						MenuScreen.menuState = 6;
						State.switchToState(2);
						GameHud.musicScreen = 2;
						SoundManager.stop();
						owner.hud.soundManager.play(0);
					    break;
					// Cancelling the choice spends no lifeline and resumes the countdown.
					case 6:
						hud.reset();
						scrollY = 0 - owner.rightButtonImage.height;
						resumeTimer();
						state = 1;
						break;
					case 7:
					state = 1;break;
					default:
						break;
				}
				break;
			default:
				break;
		 }
    }

}
