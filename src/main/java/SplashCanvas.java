/*
 * Shows a three-stage intro: a title screen, a sound prompt with yes and no buttons, and an
 * animated logo sequence. Each stage is one case of applyState, which loads, updates, paints or
 * disposes that stage's images. setState disposes the current stage, resets the frame count and
 * loads the next. paint passes the system Graphics through a field that is set only for the
 * duration of the call. A pointer release copies its position into every PointerInput coordinate,
 * and the sound prompt's update tests those coordinates against its buttons.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
	private boolean active;
	private byte state;
	private int frame;

	public void run() {
		
	}

	protected final void keyReleased(int code) {}

	/**
	 * Writes the release point into the pressed, last, release and current coordinates alike, so
	 * any reader sees it.
	 */
	protected final void pointerReleased(int x, int y) {
		PointerInput.pressedX = x;
		PointerInput.lastX = x;
		PointerInput.releaseX = x;
		PointerInput.pointerX = x;
		PointerInput.pressedY = y;
		PointerInput.lastY = y;
		PointerInput.releaseY = y;
		PointerInput.pointerY = y;
	}

  private Image titleImage;
  private Image eImage;
  private Image animLogo;
  private Image zsLogo;
  private Image animUpLogo;
  private Image animDownLogo;
  private Image animMidLogo;
  private Image machineMiddleUpImage;
  private Image machineMiddleDownImage;
  private Image buttonImage;
  private Image lineImage;
  private MidiPlayer sound;

  private Image bgImage;
  private Image titleLogo;
  private Image t4logo;
  private Graphics graphics;

  public SplashCanvas() {
    // The first state loads its images here, as setState loads those of each later state.
    applyState(state, (byte) 0);
  }

  public final void paint(Graphics graphics) {
    this.graphics = graphics;
    // Only the current state's paint case draws; this.graphics is cleared afterwards so no
    // Graphics stays held between calls.
    applyState(state, (byte) 2);
    this.graphics = null;
  }

  // States: 0 title, 1 sound prompt, 2 logo animation.
  // Actions: 0 load, 1 update, 2 paint, 3 dispose.
  private void applyState(byte state, byte action) {
	  
	// Named codes for actions 1 to 3 so they can serve as case labels; load stays the literal 0.
	final byte update = 1, paint = 2, dispose = 3;
	  
    switch(state) {
        case 0:
        	switch(action) {
		        case 0:
		          this.titleImage = UiUtil.loadImage("/Main_Title.png");
		          this.eImage = UiUtil.loadImage("/EImage.png");
		          break;
		        case paint:
		          this.graphics.setColor(0);
		          this.graphics.fillRect(0, 0, 360, 360);
		          graphics.drawImage(titleImage, 3, 0, UiUtil.TOP_LEFT);
		          break;
		        case update:
		          // The title holds until frame passes 30, then the sound prompt loads.
		          if(this.frame > 30) {
		        	  setState((byte) 1);
		          }
		          break;
        	}
          break;
        case 1:
      	  	switch(action) {
      	  		case 0:
      	  			this.buttonImage = UiUtil.loadImage("/button.png");
      	  			this.lineImage = UiUtil.loadImage("/line.png");
      	  			this.sound = new MidiPlayer(1);
      	  			break;
		        case paint:
		          this.graphics.setColor(0);
		          this.graphics.fillRect(0, 0, 360, 360);
		          this.graphics.drawImage(this.titleImage, 3, 0, UiUtil.TOP_LEFT);
		          this.graphics.setFont(GameData.smallFont);
		          String s = "Включить звук?";
		          // Subtraction binds tighter than the shift, so x is 360 minus the text width,
		          // halved, which centres the prompt.
		          UiUtil.drawTextWithShadow(s, 360 - GameData.smallFont.stringWidth(s) >> 1, 270, UiUtil.TOP_LEFT, -1, GameData.colorWhite, this.graphics);
		          this.graphics.drawImage(this.lineImage, 0, 290, UiUtil.TOP_LEFT);
		          this.graphics.drawImage(this.buttonImage, 4, 296, UiUtil.TOP_LEFT);
		          this.graphics.drawImage(this.buttonImage, 200, 296, UiUtil.TOP_LEFT);
		          UiUtil.drawTextWithShadow("Да", 14, 297, UiUtil.TOP_LEFT, -1, GameData.colorWhite, this.graphics);
		          UiUtil.drawTextWithShadow("Нет", 210, 297, UiUtil.TOP_LEFT, -1, GameData.colorWhite, this.graphics);
		          break;
		        case update:
		          // A release inside the left button turns music on, plays the tone and moves to
		          // the logo stage; the pointer coordinates are reset to -1 so the same tap is not
		          // read again.
		          if (PointerInput.inRect(3, PointerInput.pointerX, 295, PointerInput.pointerY, 36, 19)) {
		            MidiPlayer.enabled = true;
		            this.sound.play("/tone.midi");
		            PointerInput.pointerX = (PointerInput.pointerY = -1);
		            setState((byte) 2);
		            PointerInput.pointerX = (PointerInput.pointerY = -1);
		            return;
		          }
		          // The right button turns music off and moves on without playing anything.
		          if (PointerInput.inRect(199, PointerInput.pointerX, 295, PointerInput.pointerY, 36, 19)) {
		            MidiPlayer.enabled = false;
		            setState((byte) 2);
		            return;
		          }
		          break;
		        // State 0 has no dispose case, so the title images it loaded are released here;
		        // the sound is kept, and the logo stage stops it when that stage is disposed.
		        case dispose:
		          this.titleImage = null;
		          this.buttonImage = null;
		          this.lineImage = null;
		          if (this.eImage != null)
		            this.eImage = null;
		          break;
	    	}
  			break;
        case 2:
      	  	
      	    switch(action) {
	    		case 0:
	    			bgImage = UiUtil.loadImage("/bg.png");
	    			titleLogo = UiUtil.loadImage("/title.png");
	    	  		t4logo = UiUtil.loadImage("/t4logo.png");
	    	  		animLogo = UiUtil.loadImage("/gAnimLogo.png");
	    	  		zsLogo = UiUtil.loadImage("/zsLogo.png");
	    	  		
	    	  		animUpLogo = UiUtil.loadImage("/animUpLogo.png");
	    	  		animDownLogo = UiUtil.loadImage("/animDownLogo.png");
	    	  		animMidLogo = UiUtil.loadImage("/animMidLogo.png");
	    	  		
	    	  		machineMiddleUpImage = UiUtil.loadImage("/machineMiddleUp.png");
	    	  		machineMiddleDownImage = UiUtil.loadImage("/machineMiddleDown.png");
	    			break;
	        	case update:
		          	// The logo stage lasts 12 opening frames, then one frame per slotCounts row,
		          	// then 10 frames of the closing logos.
		          	int last = 12 + GameData.slotCounts.length + 10;
		          	
		          	// The test is for equality, so frame must pass through this exact value.
		          	if(frame == last) {
			            this.eImage = (this.titleImage = null);
			            this.active = false;
			            ((GameMIDlet) null).showGameScreen();
		          	}
		          	
		          break;
		        case paint:
		          this.graphics.setColor(0);
		          this.graphics.fillRect(0, 0, 360, 360);

		          for (int i = 0; i < 18; i++)
		            this.graphics.drawImage(this.bgImage, 31 + i * 10, 55, UiUtil.TOP_LEFT); 
		          
		          for (int i = 0; i < 3; i++) {
		            this.graphics.drawImage(this.machineMiddleUpImage, 43 + i * 52, 102, UiUtil.TOP_LEFT);
		            this.graphics.drawImage(this.machineMiddleDownImage, 43 + i * 52, 187, UiUtil.TOP_LEFT);
		          } 
		          
		          // Frames 0 to 11 show the opening logos; each later frame up to the slotCounts
		          // length draws one row, and after that the closing logos stay.
		          if(frame < 12) {
			          this.graphics.drawImage(this.animLogo, 43, 127, UiUtil.TOP_LEFT);
			          this.graphics.drawImage(this.titleLogo, 95, 127, UiUtil.TOP_LEFT);
		          } else if(frame < 12 + GameData.slotCounts.length) {
		        	  // The row index is the frame count past the opening 12.
		        	  int id = frame - 12;
		        	  Image[] logos = new Image[3];
		        	  
		        	  for(int ii=0; ii<3; ii++) {
		        		  // Values 0, 1 and 2 pick the down, middle and up image for that column.
		        		  if(GameData.slotCounts[id][ii] == 0)
		        			  logos[ii] = animDownLogo;
		        		  else if(GameData.slotCounts[id][ii] == 1)
		        			  logos[ii] = animMidLogo;
		        		  else if(GameData.slotCounts[id][ii] == 2)
		        			  logos[ii] = animUpLogo;
		        	  }
		        	  
		        	  this.graphics.drawImage(logos[0], 43, 127, UiUtil.TOP_LEFT);
			          this.graphics.drawImage(logos[1], 95, 127, UiUtil.TOP_LEFT);
			          this.graphics.drawImage(logos[2], 147, 127, UiUtil.TOP_LEFT);
		          } else {
		        	  this.graphics.drawImage(this.t4logo, 43, 127, UiUtil.TOP_LEFT);
			          this.graphics.drawImage(this.animLogo, 95, 127, UiUtil.TOP_LEFT);
			          this.graphics.drawImage(this.zsLogo, 147, 127, UiUtil.TOP_LEFT);
		          }
		          break;
		        case dispose:
		          this.bgImage = null;
		          this.titleLogo = null;
		          this.t4logo = null;
		          this.animLogo = null;
		          this.zsLogo = null;
		          
		          this.animUpLogo = null;
		          this.animDownLogo = null;
		          this.animMidLogo = null;
		          
		          this.machineMiddleUpImage = null;
		          this.machineMiddleDownImage = null;
		          
		          // Stops and drops the player created when the sound prompt loaded, which
		          // survives that stage's dispose.
		          this.sound.stop();
		          this.sound = null;
		          break;
      	    }
      		break;
    }
  }

  /**
   * Order matters: dispose runs for the old state, the frame count restarts at 0 for the new one,
   * and load runs only after the switch so it loads the new state's images.
   */
  private void setState(byte state) {
    applyState(this.state, (byte) 3);
    this.state = state;
    this.frame = 0;
    applyState(this.state, (byte) 0);
  }
}
