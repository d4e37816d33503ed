/*
 * Edits a short byte string by phone-style multi-tap entry. Repeated presses of one key cycle
 * through that key's letters in place; a pause or a different key commits the letter. setActive
 * subscribes to key events and creates two timers with codes 48 and 49, which onEvent treats as
 * cursor blink and commit; deactivation unsubscribes and cancels them. onEvent edits textBuffer,
 * length and cursorPos, while draw centres the text and cursor using BitmapFont font 0. inputMode
 * bits choose the characters a key offers: 1 lowercase, 2 digits, 4 space, 8 period, 16 uppercase.
 */
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField extends Drawable {
  /**
   * Timer ids stay -1 while no timer exists; setActive creates them when needed.
   */
  private int blinkTimerId;
  private int commitTimerId = -1;
  private byte[] textBuffer;
  private byte fontIndex;
  private boolean active = false;
  private boolean cursorVisible = true;
  private int length;
  private int inputMode = 1;
  /**
   * Key of the last press whose letter may still cycle. It is -1 after a commit, so the next press
   * starts a new letter.
   */
  private int lastKey = -1;
  private int pressedKey = -1;
  /**
   * Characters the last key offers under inputMode; letterIndex selects among them.
   */
  private String currentLetters = "";
  private boolean cursorOn = true;
  private int cursorPos = 0;
  private int letterIndex = 0;
  /**
   * False while the character before the cursor can still change by pressing the same key again.
   */
  private boolean letterCommitted = true;
  private boolean shiftMode = false;
  private int cursorYOffset = 0;
  /**
   * Indexed by pressedKey, not by event code. Events 1 to 9 map to indexes 0 to 8, event 10 to
   * index 9, and event 0 to index 10.
   */
  private static final String[] keyLetters = new String[] {".1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " ", " 0", "#"};

  /**
   * Mode 13 sets bits 1, 4 and 8: lowercase letters, space and period, no digits. The buffer holds
   * at most 7 characters.
   */
  public MultiTapTextField(final Rect area, final byte font, int maxLength, int color, final boolean editable, final int mode) {
    super(area);
    this.blinkTimerId = -1;
    this.inputMode = 13;
    this.cursorVisible = true;
    this.length = 0;
    this.fontIndex = 0;
    this.textBuffer = new byte[7];
    this.elementType = 6;
    this.cursorYOffset = 3;
  }
  
  /**
   * Returns a new array of the first length bytes, empty when nothing has been typed.
   */
  public final byte[] getText() {
    final byte[] result = new byte[this.length];
    if (this.length > 0) {
      System.arraycopy(this.textBuffer, 0, result, 0, this.length);
    }
    return result;
  }
  
  public final void draw(final Graphics g, final Rect area) {
    if (!(super.visible)) {
      return;
    }
    if (area == null) {
      g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
    }
    else {
      g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
      g.clipRect(area.left, area.top, area.getWidth(), area.getHeight());
    }
    int textX;
    // The shift applies to the whole difference and centres the text: bounds 100 wide and text 40
    // wide start it at left + 30.
    textX = super.bounds.left + (super.bounds.getWidth() - BitmapFont.measureRange(this.textBuffer, 0, this.length, this.fontIndex) >> 1);
    // The cursor sits after the measured width of the text before cursorPos.
    final int cursorX = textX + BitmapFont.measureRange(this.textBuffer, 0, this.cursorPos, this.fontIndex);
    final int textYOffset = super.bounds.getHeight() - BitmapFont.lineHeight(this.fontIndex) >> 1;
    BitmapFont.drawRange(this.textBuffer, 0, this.length, textX, super.bounds.top + textYOffset, g, this.fontIndex);
    if (this.cursorOn && this.cursorVisible) {
      g.setColor(0);
      g.fillRect(cursorX, super.bounds.top + this.cursorYOffset, 2, 18);
    }
    super.dirty = false;
  }
  
  /**
   * Commits the pending letter. Clearing lastKey makes the next press of the same key insert
   * instead of cycle, and the cursor shows with its blink restarted.
   */
  private void commitLetter() {
    this.letterCommitted = true;
    this.pressedKey = -1;
    this.lastKey = -1;
    this.cursorOn = true;
    Timers.reset(this.blinkTimerId, true);
    Timers.reset(this.commitTimerId);
    super.repaint((byte)100);
  }
  
  public final void onEvent(final byte key) {
    // An inactive field only hides the cursor.
    if (!(this.active)) {
      this.cursorOn = false;
      super.dirty = false;
      return;
    }
    // Event 0 toggles shift only while digits are off; with digits on, it reaches the key mapping
    // below.
    if ((this.inputMode & 0x2) == 0x0 && key == 0) {
      this.shiftMode = !this.shiftMode;
      return;
    }
    // Code 48, the one the blink timer was created with, toggles the cursor.
    if (key == 48) {
      this.cursorOn = !this.cursorOn;
      super.repaint((byte)100);
      return;
    }
    // Code 49 comes from the commit timer after a pause.
    if (key == 49) {
      this.commitLetter();
      return;
    }
    // Event 19 deletes the character before the cursor by shifting the tail left; at position 0 it
    // only commits.
    if (key == 19) {
      super.dirty = true;
      if (this.cursorPos > 0) {
        for (int i = this.cursorPos; i != this.length; ++i) {
          this.textBuffer[i - 1] = this.textBuffer[i];
        }
        --this.cursorPos;
        --this.length;
        this.commitLetter();
      }
      else {
        this.commitLetter();
      }
      return;
    }
    if (key == 14) {
      // Moving left needs at least two characters as well as a cursor past 0.
      if (this.cursorPos != 0 && this.length > 1) {
        --this.cursorPos;
        this.commitLetter();
      }
      return;
    }
    if (key == 15) {
      if (this.cursorPos == this.length) {
        return;
      }
      ++this.cursorPos;
      this.commitLetter();
      return;
    }
    // The key is found from the pending events rather than from the key argument, checked in this
    // fixed order.
    this.pressedKey = -1;
    if (Events.has(1)) {
      this.pressedKey = 0;
    }
    else if (Events.has(2)) {
      this.pressedKey = 1;
    }
    else if (Events.has(3)) {
      this.pressedKey = 2;
    }
    else if (Events.has(4)) {
      this.pressedKey = 3;
    }
    else if (Events.has(5)) {
      this.pressedKey = 4;
    }
    else if (Events.has(6)) {
      this.pressedKey = 5;
    }
    else if (Events.has(7)) {
      this.pressedKey = 6;
    }
    else if (Events.has(8)) {
      this.pressedKey = 7;
    }
    else if (Events.has(9)) {
      this.pressedKey = 8;
    }
    else if (Events.has(0)) {
      this.pressedKey = 10;
    }
    else if (Events.has(10)) {
      this.pressedKey = 9;
    }
    else if (Events.has(11)) {
      this.pressedKey = 11;
    }
    if (this.pressedKey >= MultiTapTextField.keyLetters.length) {
      this.pressedKey = -1;
    }
    if (this.pressedKey != -1) {
      // Same key again: with several letters and one still pending, the letter cycles in place, so
      // under mode 13 "abc2" gives a, b, c, a. After a commit, the index restarts at 0 and a new
      // letter is inserted. A key offering one letter, such as the period, also falls through and
      // repeats it.
      if (this.pressedKey == this.lastKey) {
        if (this.currentLetters.length() > 1) {
          if (!this.letterCommitted) {
            Timers.reset(this.blinkTimerId, true);
            Timers.pause(this.blinkTimerId);
            this.cursorOn = false;
            if (this.cursorPos > 0) {
              this.letterIndex = (this.letterIndex + 1) % this.currentLetters.length();
              char replaced = this.currentLetters.charAt(this.letterIndex);
              // The replaced character is at cursorPos - 1, so cursorPos 1 means the first
              // character, which is capitalised just like an insert at position 0.
              if ((this.shiftMode || this.cursorPos == 1) && replaced >= 'a' && replaced <= 'z') {
                // wraps around to the upper-case letter
                replaced += 65504;
              }
              BitmapFont.setCharAt(this.textBuffer, replaced, this.cursorPos - 1);
              // Restarting the commit timer gives another full pause before the letter is
              // committed.
              Timers.reset(this.commitTimerId);
              super.repaint((byte)100);
              return;
            }
          }
          else {
            this.letterIndex = 0;
          }
        }
      }
      else {
        // A full buffer ignores a new key, except that a one-byte buffer drops the character
        // before the cursor so the new one takes its place.
        if (this.length == this.textBuffer.length) {
          if (this.textBuffer.length != 1) {
            return;
          }
          super.dirty = true;
          for (int i = this.cursorPos; i != this.length; ++i) {
            this.textBuffer[i - 1] = this.textBuffer[i];
          }
          --this.cursorPos;
          --this.length;
        }
        // Builds the offered letters in key order, one test per enabled bit. Under mode 13 "abc2"
        // gives "abc", ".1" gives "." and "#" gives nothing; with bits 1 and 16, "abc2" gives
        // "abcABC".
        String currentLetters = "";
        if (this.pressedKey != -1) {
          final int keyIndex = this.pressedKey;
          final int letterCount = MultiTapTextField.keyLetters[keyIndex].length();
          if (letterCount == 0) {
            currentLetters = "";
          }
          else {
            for (int i = 0; i < letterCount; ++i) {
              final char letter = MultiTapTextField.keyLetters[keyIndex].charAt(i);
              if ((this.inputMode & 0x1) != 0x0 && letter >= 'a' && letter <= 'z') {
                currentLetters = new StringBuffer().append(currentLetters).append(letter).toString();
              }
              if (letter == ' ' && (this.inputMode & 0x4) != 0x0) {
                currentLetters = new StringBuffer().append(currentLetters).append(letter).toString();
              }
              if ((this.inputMode & 0x2) != 0x0 && letter >= '0' && letter <= '9') {
                currentLetters = new StringBuffer().append(currentLetters).append(letter).toString();
              }
              if ((this.inputMode & 0x8) != 0x0 && letter == '.') {
                currentLetters = new StringBuffer().append(currentLetters).append(letter).toString();
              }
              if ((this.inputMode & 0x10) != 0x0 && letter >= 'a' && letter <= 'z') {
                currentLetters = new StringBuffer().append(currentLetters).append((char)(letter - ' ')).toString();
              }
            }
          }
        }
        this.currentLetters = currentLetters;
        this.lastKey = this.pressedKey;
        this.letterIndex = 0;
      }
      // Inserts the first offered letter at the cursor; a space at position 0 is refused.
      if (this.length < this.textBuffer.length && this.currentLetters.length() > 0) {
        if (this.cursorPos == 0 && this.currentLetters.charAt(0) == ' ') {
          return;
        }
        final byte[] newBuffer = new byte[this.textBuffer.length];
        System.arraycopy(this.textBuffer, 0, newBuffer, 0, this.cursorPos);
        char inserted = this.currentLetters.charAt(0);
        if ((this.shiftMode || this.cursorPos == 0) && inserted >= 'a' && inserted <= 'z') {
          // wraps around to the upper-case letter
          inserted += 65504;
        }
        BitmapFont.setCharAt(newBuffer, inserted, this.cursorPos);
        // Shifts the tail right by one; the last byte dropped lies beyond length, because length
        // was below capacity.
        System.arraycopy(this.textBuffer, this.cursorPos, newBuffer, this.cursorPos + 1, this.textBuffer.length - (this.cursorPos + 1));
        ++this.length;
        this.textBuffer = newBuffer;
        // The letter stays pending, with the blink paused and the cursor hidden, until the commit
        // timer or another key commits it.
        Timers.reset(this.commitTimerId, true);
        this.letterCommitted = false;
        Timers.reset(this.blinkTimerId, true);
        Timers.pause(this.blinkTimerId);
        this.cursorOn = false;
        ++this.cursorPos;
        super.repaint((byte)100);
      }
    }
  }
  
  /**
   * Activation subscribes codes 0 to 9, 10, 14, 15, 19 and the two timer codes, creates any
   * missing timer and commits so no letter stays pending. Deactivation removes the same
   * subscriptions, cancels the timers and sets their ids to -1 so the next activation makes new
   * ones.
   */
  public final void setActive(final boolean active) {
    this.active = active;
    if (this.active) {
      for (int i = 0; i <= 9; ++i) {
        Events.subscribe(this, (byte)i);
      }
      Events.subscribe(this, (byte)19);
      Events.subscribe(this, (byte)14);
      Events.subscribe(this, (byte)15);
      Events.subscribe(this, (byte)49);
      Events.subscribe(this, (byte)10);
      Events.subscribe(this, (byte)48);
      if (this.blinkTimerId < 0) {
        this.blinkTimerId = Timers.create(512, 48, true);
      }
      if (this.commitTimerId < 0) {
        this.commitTimerId = Timers.create(1000, 49, false);
      }
      this.commitLetter();
      Timers.resume(this.blinkTimerId);
      Timers.resume(this.commitTimerId);
      this.cursorOn = true;
    }
    else {
      this.cursorOn = false;
      for (int i = 0; i <= 9; ++i) {
        Events.unsubscribe(this, (byte)i);
      }
      Events.unsubscribe(this, (byte)19);
      Events.unsubscribe(this, (byte)14);
      Events.unsubscribe(this, (byte)15);
      Events.unsubscribe(this, (byte)49);
      Events.unsubscribe(this, (byte)10);
      Events.unsubscribe(this, (byte)48);
      if (this.commitTimerId >= 0) {
        Timers.cancel(this.commitTimerId);
        this.commitTimerId = -1;
      }
      if (this.blinkTimerId >= 0) {
        Timers.cancel(this.blinkTimerId);
        this.blinkTimerId = -1;
      }
    }
    super.repaint((byte)100);
  }
}
