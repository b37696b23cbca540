/*
 * Runs a side-scrolling fighting stage: update advances one tick from the shared KeyState, and
 * drawFrame paints the result from the same player, enemy and camera fields. The camera follows
 * the player through scrollX and two ScrollMap layers until a column flag in the background map
 * calls spawnWave. spawnWave fills twelve parallel enemy slot arrays, which updateEnemies drives
 * through a state machine while the camera stays locked. Reaching the map's last column, or
 * beating the stage 6 opponent run by startEnding, updateEnding and drawEnding, starts an
 * automatic walk-off that advances the stage and calls resetStage. GameScreen2 gets music pause,
 * resume and track calls around stage changes and enemy sprite reloads.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{

  /**
   * Sets every per-scene field, loads the fixed sprites, then calls loadCharacter and resetStage.
   * resetStage comes last because it builds the two ScrollMap layers from stage and the column
   * images assigned just above.
   */
  public GameScene(int stageNumber, int character, int width, int height, KeyState keyState, boolean vibration, Image backgroundColumns[], Image foregroundColumns[], GameScreen2 screen)
  {
    active = true;
    ready = false;
    paused = false;
    frameCounter = 0;
    speedLevel = 0;
    hitLocked = false;
    animFrame = 0;
    hitCooldown = 0;
    facingLeft = false;
    playerState = 0;
    reverseControls = false;
    enemyCount = 0;
    activeEnemies = 0;
    // Twelve slots per array. A wave fills slots 0 to enemyCount - 1, and enemyState 0 marks a
    // free slot.
    enemyX = new int[12];
    enemyY = new int[12];
    enemyState = new int[12];
    enemyTimer = new int[12];
    enemyFacingLeft = new boolean[12];
    enemyKind = new int[12];
    enemyHp = new int[12];
    enemyCounter = new int[12];
    enemyFrame = new int[12];
    drawOrder = new int[12];
    bottomType = 0;
    topType = 0;
    waveActive = false;
    levelComplete = false;
    fadeTimer = 0;
    introPhase = false;
    exiting = false;
    // -1 matches no enemy type, so the first loadEnemySprites call always loads both sheets.
    bottomKind = -1;
    topKind = -1;
    moveAmount = 0;
    idle = false;
    exitReady = false;
    drawing = false;
    screenWidth = width;
    screenHeight = height;
    keys = keyState;
    stage = stageNumber;
    vibrationEnabled = vibration;
    backgroundImages = backgroundColumns;
    foregroundImages = foregroundColumns;
    audio = screen;
    random = new Random();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    loadCharacter(character);
    health = 12;
    goButton = new Sprite("/img/go.png", 1, 1, true);
    smallPickupSprite = new Sprite("/img/b1.png", 1, 1, true);
    largePickupSprite = new Sprite("/img/b2.png", 1, 1, true);
    shadowSprite = new Sprite("/img/sd.png", 1, 1, true);
    deathSprite = new Sprite("/img/xx.png", 6, 1, true);
    barSprite = new Sprite("/img/bar.png", 1, 1, true);
    resetStage();
  }

  public final void loadCharacter(int character)
  {
    // Character 1 hits for 2 and walks 5 per tick, and character 2 hits for 1 and walks 8. Other
    // values keep the table defaults of 1 and 7. Index 0 of attackPower and moveSpeed is the
    // player's, since speedLevel is 0 after this method.
    if(character == 1)
    {
      attackPower[0] = 2;
      moveSpeed[0] = 5;
    } else
    if(character == 2)
    {
      attackPower[0] = 1;
      moveSpeed[0] = 8;
    }
    speedLevel = 0;
    // The old sheet is released and collection is requested before the new image is created, so
    // the old one can be reclaimed first.
    characterSprite = null;
    System.gc();
    // A sheet of 9 by 2 frames: drawPlayer uses 0 to 8 facing right and 9 to 17 facing left.
    characterSprite = new Sprite("/img/p" + character + ".png", 9, 2, true);
  }

  /**
   * Puts the player 30 px left of the map start so the intro branch of update walks them in.
   * Rebuilds both map layers for the current stage and frees every enemy slot. Enemy sheets are
   * dropped here and reloaded by spawnWave through loadEnemySprites.
   */
  public final void resetStage()
  {
    enemyCount = 0;
    activeEnemies = 0;
    bottomEnemySprite = null;
    topEnemySprite = null;
    System.gc();
    playerX = -30;
    playerY = 25;
    introPhase = true;
    scrollX = 0;
    backgroundMap = new ScrollMap(8, 6, 2, stage, 24, 24, 0, null, backgroundImages);
    // The foreground layer receives the background map as an argument. Both layers scroll by the
    // same moveAmount in update.
    foregroundMap = new ScrollMap(8, 2, 0, stage, 24, 24, 0, backgroundMap, foregroundImages);
    for(int i = 0; i < 12; i++)
      enemyState[i] = 0;

    stageMode = 0;
  }

  /**
   * Keeps one sheet per wave row: bottom for kind-0 slots and top for kind-1. A sheet is reloaded
   * only when the requested type differs from bottomKind or topKind. Type 6 uses 3 by 2 frames,
   * type 7 uses 7 by 1, and all others 7 by 2. A top type of 0 or below leaves topEnemySprite
   * null.
   */
  public final void loadEnemySprites(int bottom, int top)
  {
    // Enables drawFrame, which draws nothing until ready is set.
    ready = true;
    if(bottomKind != bottom)
    {
      bottomKind = bottom;
      bottomEnemySprite = null;
      System.gc();
      if(bottom == 6)
        bottomEnemySprite = new Sprite("/img/e6.png", 3, 2, true);
      else
      if(bottom == 7)
        bottomEnemySprite = new Sprite("/img/e7.png", 7, 1, true);
      else
        bottomEnemySprite = new Sprite("/img/e" + bottom + ".png", 7, 2, true);
    }
    if(topKind != top)
    {
      topKind = top;
      topEnemySprite = null;
      System.gc();
      if(top > 0)
        if(top == 6)
          topEnemySprite = new Sprite("/img/e6.png", 3, 2, true);
        else
        if(top == 7)
          topEnemySprite = new Sprite("/img/e7.png", 7, 1, true);
        else
          topEnemySprite = new Sprite("/img/e" + top + ".png", 7, 2, true);
    }
  }

  /**
   * Advances one tick. Returns false on the action key while paused or when the death animation
   * completes, and true otherwise.
   */
  public final boolean update()
  {
    // While paused only the back and action keys are read. Each flag is cleared after use so one
    // press acts once.
    if(paused)
    {
      if(keys.keyBack)
      {
        keys.keyBack = false;
        paused = false;
        audio.sleepFrame(50);
        audio.resumeMusic();
        audio.sleepFrame(50);
      }
      if(keys.keyAction)
      {
        keys.keyAction = false;
        return false;
      }
      return true;
    }
    ready = true;
    // Back toggles pause. It is cleared here so the paused branch does not see the same press on
    // the next tick.
    if(keys.keyBack)
    {
      keys.keyBack = false;
      paused = true;
      audio.pauseMusic();
    }
    // Digit 9 while active jumps to the next stage, wrapping from 6 to 1. Music is paused around
    // resetStage and the new stage's track is started.
    if(keys.digitKeys[9] && active)
    {
      keys.keyAction = false;
      bottomKind = -1;
      topKind = -1;
      stage++;
      if(stage == 7)
        stage = 1;
      audio.pauseMusic();
      resetStage();
      audio.playTrack(stage);
      audio.resumeMusic();
    }
    // On stage 6, digit 5 zeroes activeEnemies and prints the scroll position.
    if(keys.digitKeys[5] && active && stage == 6)
    {
      activeEnemies = 0;
      System.out.println("iScrollPos: " + scrollX);
    }
    if(keys.digitKeys[7] && active)
      health = 99;
    // Normal play runs only outside the intro walk-in and the exit walk-off; the else branch below
    // handles both.
    if(!introPhase && !exiting)
    {
      levelComplete = false;
      // stageMode 0 is regular scrolling with waves, 1 is the stage 6 final fight, and 2 follows
      // winning it.
      if(stageMode == 0)
      {
        if(waveActive)
          updateEnemies();
        // Index of the rightmost visible map column. With scrollX 48, tileWidth 24 and 8 columns
        // it is 2 + 7 = 9.
        int lastColumn = scrollX / backgroundMap.tileWidth + backgroundMap.columns - 1;
        // The last visible column has reached the map's final column, which starts the walk-off.
        if(lastColumn >= backgroundMap.levelWidth - 1)
        {
          exiting = true;
          levelComplete = true;
        }
        // tileFlags holds a wave byte per column, and clearing it makes each wave fire once. The
        // wave is placed 24 px right of the column's left edge: column 9 with 24-px tiles gives x
        // 240.
        byte waveFlag = backgroundMap.tileFlags[lastColumn];
        if(waveFlag != 0)
        {
          backgroundMap.tileFlags[lastColumn] = 0;
          spawnWave(waveFlag, lastColumn * backgroundMap.tileWidth + 24);
        }
      } else
      if(stageMode == 1)
        if(endingCounter > 0 || --endingTimer != 0)
          updateEnding();
        else
        {
          // Reached once the opponent's health is gone and the 20-tick countdown set by
          // checkPlayerAttack has run out. endingTimer is only decremented in the condition above
          // when endingCounter is 0 or less. The fight images are released and the walk-off
          // starts.
          stageMode = 2;
          bossImage = null;
          effectImageA = null;
          effectImageB = null;
          effectImageC = null;
          exiting = true;
          levelComplete = true;
          System.gc();
        }
      // hitCooldown is the shared invulnerability window. Enemy and opponent hits land only at 0,
      // and drawPlayer blinks while it is positive.
      if(hitCooldown > 0)
        hitCooldown--;
      switch(playerState)
      {
      case 0:
        idle = true;
        // Dying starts here or in the attack state once health is 0 or below.
        if(health <= 0 && !hitLocked)
        {
          playerState = 2;
          animFrame = 0;
        }
        moveAmount = 0;
        int moveX = 0;
        int moveY = 0;
        if(keys.digitKeys[2] || keys.keyLeftSoft)
        {
          moveY = -4;
          idle = false;
        }
        if(keys.digitKeys[8] || keys.keyRightSoft)
        {
          moveY = 4;
          idle = false;
        }
        if(keys.digitKeys[1] || keys.digitKeys[4] || keys.digitKeys[7] || keys.keyUp)
        {
          moveX = -moveSpeed[speedLevel];
          reverseControls = false;
          idle = false;
        }
        if(keys.digitKeys[3] || keys.digitKeys[6] || keys.digitKeys[9] || keys.keyDown)
        {
          moveX = moveSpeed[speedLevel];
          reverseControls = false;
          idle = false;
        }
        // Digits 1 and 3 also move sideways but set reverseControls, which makes movePlayer face
        // opposite to the move.
        if(keys.digitKeys[1] || keys.digitKeys[3])
        {
          reverseControls = true;
          idle = false;
        }
        if(moveX == 0 && moveY == 0 || levelComplete)
          animFrame = 0;
        // Starts an attack. The hit itself is resolved by checkPlayerAttack when the attack state
        // ends.
        if((keys.digitKeys[5] || keys.keyFire) && attackDelay == 0 && !levelComplete)
        {
          playerState = 1;
          animFrame = 0;
          // a second press between 300 and 500 ms after the last one continues the combo
          if(System.currentTimeMillis() - lastKeyTime < 500L && System.currentTimeMillis() - lastKeyTime > 300L)
          {
            // comboCount cycles 0, 1, 2, 0. Each continued press lunges 5 + 8 * comboCount px in
            // the facing direction: 13 px at combo 1 and 21 px at combo 2.
            comboCount++;
            if(comboCount > 2)
              comboCount = 0;
            if(facingLeft)
              movePlayer(-5 - comboCount * 8, 0);
            else
              movePlayer(5 + comboCount * 8, 0);
          } else
          {
            comboCount = 0;
          }
          // Stored on every press, so a press outside the window still starts fresh timing for the
          // next one.
          lastKeyTime = System.currentTimeMillis();
        }
        if(attackDelay > 0)
          attackDelay--;
        // movePlayer returns true whenever a step was asked for, even a blocked one, so the walk
        // cycle of animFrame 0 to 7 advances on any held direction.
        if(!levelComplete && movePlayer(moveX, moveY))
          animFrame = ++animFrame % 8;
        // The screen scrolls by how far the player is past 52 px from its left edge, capped at
        // moveSpeed + 1 and held at 0 during a wave. With playerX 120, scrollX 60 and speed 5, the
        // overshoot of 8 is capped to 6.
        moveAmount = playerX - scrollX - 52;
        if(moveAmount < 0 || waveActive)
          moveAmount = 0;
        if(moveAmount > moveSpeed[speedLevel] + 1)
          moveAmount = moveSpeed[speedLevel] + 1;
        scrollX += moveAmount;
        backgroundMap.scroll(moveAmount);
        foregroundMap.scroll(moveAmount);
        break;

      // animFrame counts up, and the attack ends at frame 4, 3 or 5 for combo 0, 1 or 2. At that
      // point the hit test runs once.
      case 1:
        if(health <= 0 && !hitLocked)
        {
          playerState = 2;
          animFrame = 0;
        }
        animFrame++;
        if(comboCount == 0 && animFrame == 4 || comboCount == 1 && animFrame == 3 || comboCount == 2 && animFrame == 5)
        {
          playerState = 0;
          attackDelay = 0;
          animFrame = 0;
          checkPlayerAttack();
        }
        break;

      case 2:
        // Dying lasts 36 frames. drawPlayer shows it as deathSprite frames animFrame / 6, that is
        // 0 to 5.
        if(++animFrame == 36)
          return false;
        break;
      }
      // Keeps drawOrder sorted by y each tick so drawScene can paint back to front.
      if(stageMode == 0)
        sortEnemiesByY();
    } else
    {
      // Walk-in and walk-off: input is ignored and the player moves right at full speed facing
      // right. Starting at x -30 with speed 5, the intro ends on the 13th tick, when x reaches 35.
      facingLeft = false;
      playerX += moveSpeed[speedLevel];
      animFrame = ++animFrame % 8;
      if(introPhase && playerX > 30)
      {
        introPhase = false;
        levelComplete = false;
      }
      if(exiting)
      {
        // -1 forces loadEnemySprites to reload after the stage changes.
        bottomKind = -1;
        topKind = -1;
        // fadeTimer is set to 22 on the first exit tick and then counts down, so the stage
        // advances 23 ticks after exiting was set.
        if(fadeTimer == 0)
          fadeTimer = 22;
        else
          fadeTimer--;
        if(fadeTimer == 0)
        {
          levelComplete = false;
          stage++;
          if(stage == 7)
            stage = 1;
          audio.pauseMusic();
          resetStage();
          audio.playTrack(stage);
          audio.resumeMusic();
          exiting = false;
        }
      }
    }
    return true;
  }

  /**
   * Moves and times the stage 6 opponent while its health, endingCounter, is positive. Phase 1
   * approaches, 0 is a 10-tick pause and 2 is a 30-tick attack, cycling 1, 0, 2, 1. endingX is in
   * screen coordinates, compared with playerX - scrollX. The opponent lines up on y = 75 + playerY
   * + 48, which is 148 for playerY 25.
   */
  public final void updateEnding()
  {
    if(endingCounter <= 0)
      return;
    switch(endingPhase)
    {
    case 0:
      if(++endingTimer == 10)
      {
        endingTimer = 0;
        endingPhase = 2;
      }
      break;

    case 1:
      // Steps only on even ticks: endingStepX toward the player horizontally and endingStepY
      // toward the player's line. endingTimer wraps 0 to 7 and also drives the walk frames in
      // drawEnding.
      if(endingTimer % 2 == 0)
      {
        if(playerX - scrollX < endingX)
        {
          endingFacingLeft = true;
          endingX -= endingStepX;
        } else
        {
          endingFacingLeft = false;
          endingX += endingStepX;
        }
        if(endingY > 75 + playerY + 48)
          endingY -= endingStepY;
        else
          endingY += endingStepY;
      }
      endingTimer = ++endingTimer % 8;
      // Within 3 px of the line and 80 px horizontally, the approach ends and a pause follows.
      if(Math.abs(endingY - (75 + playerY + 48)) < 3 && Math.abs(playerX - scrollX - endingX) < 80)
      {
        endingTimer = 0;
        endingPhase = 0;
        endingKind = 2;
      }
      break;

    case 2:
      if(++endingTimer == 30)
      {
        endingTimer = 0;
        endingPhase = 1;
      }
      // A hit needs the opponent on the line, the player out of hitCooldown, and the player within
      // 90 px on the side the opponent faces. It costs 5 health and 20 ticks of cooldown.
      if(Math.abs(endingY - (75 + playerY + 48)) < 3 && hitCooldown == 0 && (endingFacingLeft && endingX - (playerX - scrollX) > 0 && endingX - (playerX - scrollX) < 90 || !endingFacingLeft && endingX - (playerX - scrollX) < 0 && endingX - (playerX - scrollX) > -90))
      {
        health -= 5;
        hitCooldown = 20;
      }
      break;
    }
  }

  /**
   * Runs each used slot through its state: 0 free, 1 waiting or stunned, 2 chasing, 3 attack
   * wind-up, 4 dying, 5 recovering, 6 knocked back, and 7 and 8 small and large health pickups.
   * Type tables are indexed by bottomType for kind-0 slots and topType for kind-1. activeEnemies
   * drops as slots free, and the wave ends when it reaches 0.
   */
  public final void updateEnemies()
  {
    for(int i = 0; i < enemyCount; i++)
    {
      int type = topType;
      if(enemyKind[i] == 0)
        type = bottomType;
      boolean inReach = true;
      int dx = 0;
      int dy = 0;
      int speedX = enemySpeed[type];
      int speedY = enemySpeed[type];
      switch(enemyState[i])
      {
      // Waiting counts enemyTimer down to 0 and then chases. Type 6 stores a travel direction
      // toward the player in enemyCounter. Type 7 is moved each waiting tick to a random screen
      // spot, x 10 to screenWidth - 11 and y 6 to 41, with enemyCounter set to -screenHeight for
      // its drop.
      case 1:
      case 5:
        enemyFrame[i] = random.nextInt() & 3;
        if(--enemyTimer[i] == 0)
          enemyState[i] = 2;
        if(type == 6)
          if(enemyX[i] > playerX)
            enemyCounter[i] = -1;
          else
            enemyCounter[i] = 1;
        if(type == 7)
        {
          enemyCounter[i] = -screenHeight;
          int spanX = screenWidth - 20;
          enemyX[i] = 10 + Math.abs(random.nextInt() % spanX);
          enemyY[i] = 6 + Math.abs(random.nextInt() % 36);
        }
        break;

      case 2:
      case 6:
      case 7:
      case 8:
        // The enemy's offset from the player in map coordinates.
        int distX = enemyX[i] - playerX;
        int distY = enemyY[i] - playerY;
        // Knockback moves away from the player at speedX for the enemyCounter ticks set from
        // attackDuration, then resumes chasing.
        if(enemyState[i] == 6)
        {
          if(--enemyCounter[i] <= 0)
            enemyState[i] = 2;
          inReach = false;
          if(distX > 0)
            dx = speedX;
          else
            dx = -speedX;
          dy = 0;
          enemyFacingLeft[i] = !enemyFacingLeft[i];
        } else
        {
          // inReach stays true only within half a bottom sprite width of the player horizontally
          // and within speedY vertically.
          if(distX > bottomEnemySprite.frameWidth >> 1)
          {
            inReach = false;
            dx = -speedX;
          }
          if(distX < -bottomEnemySprite.frameWidth >> 1)
          {
            inReach = false;
            dx = speedX;
          }
          if(distY > speedY)
          {
            inReach = false;
            dy = -speedY;
          }
          if(distY < -speedY)
          {
            inReach = false;
            dy = speedY;
          }
          // Pickups reuse the reach test and never move. If inReach is still true the player stands
          // on one and gains 1 health for state 7 or 3 for state 8. Otherwise it vanishes when its
          // 45-frame counter runs out.
          if(enemyState[i] == 7 || enemyState[i] == 8)
          {
            if(--enemyCounter[i] <= 0 || inReach)
            {
              if(inReach)
                if(enemyState[i] == 7)
                  health++;
                else
                  health += 3;
              enemyState[i] = 0;
              activeEnemies--;
            }
            inReach = false;
            dx = 0;
            dy = 0;
          }
        }
        enemyFacingLeft[i] = false;
        if(distX > 0)
          enemyFacingLeft[i] = true;
        if(enemyState[i] == 6)
          enemyFacingLeft[i] = !enemyFacingLeft[i];
        boolean moved = false;
        // Walking types 0 to 5 test each axis separately against isPassable, so they slide along
        // blocked edges. A chaser that could not move and sits more than 20 px outside the screen
        // goes to the dying state, which frees its slot.
        if(type < 6)
        {
          if(dx != 0 && isPassable(enemyX[i] + dx, enemyY[i]))
          {
            enemyX[i] += dx;
            moved = true;
          }
          if(dy != 0 && isPassable(enemyX[i], enemyY[i] + dy))
          {
            enemyY[i] += dy;
            moved = true;
          }
          if(!moved && enemyState[i] == 2 && (enemyX[i] < scrollX - 20 || enemyX[i] > scrollX + screenWidth + 20))
          {
            enemyTimer[i] = 0;
            enemyState[i] = 4;
          }
        } else
        {
          // Type 6 crosses at speedX in the direction held in enemyCounter, ignoring terrain. It
          // is retired once 250 px past either screen edge.
          if(type == 6)
          {
            enemyX[i] += speedX * enemyCounter[i];
            enemyFacingLeft[i] = true;
            if(enemyCounter[i] > 0)
              enemyFacingLeft[i] = false;
            if(enemyX[i] < -250 + scrollX || enemyX[i] > screenWidth + scrollX + 250)
            {
              enemyTimer[i] = 0;
              enemyState[i] = 4;
            }
          }
          if(type == 7)
          {
            // enemyCounter rises 8 per tick from -screenHeight, and the slot is freed once it is
            // above 0. The impact test passes when enemyCounter + screenHeight / 2 lands in the
            // same 8-px band as 0. With screenHeight 208 the counter runs -208, -200, and so on to
            // -104; on that tick the device vibrates and a player within 22 by 11 px can be hurt.
            enemyCounter[i] += 8;
            if(enemyCounter[i] > 0)
            {
              activeEnemies--;
              enemyState[i] = 0;
            }
            if((enemyY[i] + 120 + enemyCounter[i] + (screenHeight >> 1)) / 8 == (enemyY[i] + 120) / 8)
            {
              vibrate(100, 1000);
              int fallDistX = Math.abs(enemyX[i] - (playerX - scrollX));
              int fallDistY = Math.abs(enemyY[i] - playerY + 20);
              if(fallDistX < 22 && fallDistY < 11 && hitCooldown == 0)
              {
                health -= attackPower[7];
                hitCooldown = 80;
              }
            }
          }
        }
        // enemyTimer counts moving ticks and drives the walk frames in drawScene.
        if(dx != 0 || dy != 0)
          enemyTimer[i]++;
        // Type 6 hurts by contact: a player inside its half width and within 8 px vertically loses
        // attackPower[6] and gets 40 ticks of cooldown.
        if(type == 6)
        {
          int width = 0;
          if(enemyKind[i] == 0)
            width = bottomEnemySprite.frameWidth;
          else
            width = topEnemySprite.frameWidth;
          if(playerX > enemyX[i] - (width >> 1) && playerX < enemyX[i] + (width >> 1) && playerY > enemyY[i] - 8 && playerY < enemyY[i] + 8 && hitCooldown == 0)
          {
            hitCooldown = 40;
            health -= attackPower[6];
          }
        }
        // Walking types in reach start an attack on about one tick in four.
        if(inReach && (random.nextInt() & 3) == 0 && type < 6)
        {
          enemyState[i] = 3;
          enemyTimer[i] = 0;
        }
        break;

      // On the fourth tick the hit lands if the player's cooldown is 0. The slot then enters state
      // 5 with timer 4, which counts down through the waiting case back to chasing.
      case 3:
        if(++enemyTimer[i] == 4)
        {
          if(hitCooldown == 0)
          {
            if(enemyKind[i] == 0)
              health -= attackPower[bottomType];
            else
              health -= attackPower[topType];
            hitCooldown = 20;
          }
          enemyState[i] = 5;
          enemyTimer[i] = 4;
        }
        break;

      // Dying lasts 6 ticks, then the slot is freed. Types 0 to 5 leave a pickup instead when a
      // roll from 0 to 99 is 21 or less, 22 chances in 100; about a fifth of those are large.
      case 4:
        if(++enemyTimer[i] == 6)
        {
          if(Math.abs(random.nextInt() % 100) > 21 || type == 7 || type == 6)
          {
            enemyState[i] = 0;
            activeEnemies--;
          } else
          {
            // a defeated enemy sometimes leaves a pickup behind
            if(Math.abs(random.nextInt()) % 5 == 0)
            {
              enemyState[i] = 8;
              if(enemyKind[i] == 0)
                enemyFrame[i] = bottomKind;
              else
                enemyFrame[i] = topKind;
            } else
            {
              enemyState[i] = 7;
            }
            // A pickup lasts 45 ticks, is pushed 20 px away from the player, and is kept at least
            // 5 px inside the screen edges.
            enemyCounter[i] = 45;
            if(enemyX[i] > playerX)
              enemyX[i] += 20;
            else
              enemyX[i] -= 20;
            if(enemyX[i] - scrollX < 5)
              enemyX[i] = scrollX + 5;
            if(enemyX[i] - scrollX > screenWidth - 5)
              enemyX[i] = screenWidth + scrollX - 5;
          }
        }
        break;
      }
    }

    // Wave over: the camera lock lifts and scrollX moves by 1. On stage 6 from scroll 2200, the
    // final fight starts instead. waveActive stays true to keep the camera locked, enemy sheets
    // are dropped before the four fight images load, and stageMode becomes 1. A failed load is
    // ignored, and drawEnding skips the opponent body while bossImage is null.
    if(activeEnemies == 0 && waveActive)
    {
      waveActive = false;
      enemyCount = 0;
      scrollX++;
      if(stage == 6 && scrollX >= 2200)
      {
        waveActive = true;
        bottomEnemySprite = null;
        topEnemySprite = null;
        System.gc();
        try
        {
          bossImage = Image.createImage("/img/bs.png");
          effectImageA = Image.createImage("/img/ff.png");
          effectImageB = Image.createImage("/img/f1.png");
          effectImageC = Image.createImage("/img/f2.png");
        }
        catch(Exception exception) { }
        startEnding();
        stageMode = 1;
      }
    }
  }

  /**
   * Gives the opponent 30 health, matching the 30-segment bar in drawScene. It approaches from 90
   * px past the right edge on a random line from 135 to 184.
   */
  public final void startEnding()
  {
    endingCounter = 30;
    endingPhase = 1;
    endingFacingLeft = true;
    endingX = screenWidth + 90;
    endingY = Math.abs(random.nextInt()) % 50 + 135;
    endingTimer = 0;
  }

  /**
   * Resolves one player strike at the end of the attack state. In stageMode 0, each live enemy of
   * types 0 to 5 in front within one character frame width loses attackPower[speedLevel]; types 6
   * and 7, free slots and pickups are skipped. A hit kills, knocks back for attackDuration ticks
   * when enemyHasAttack is set for the type, or stuns into the waiting state for recoverTime
   * ticks.
   */
  public final void checkPlayerAttack()
  {
    if(stageMode == 0)
    {
      for(int i = 0; i < enemyCount; i++)
      {
        int immune = 0;
        int type = bottomType;
        if(enemyKind[i] == 1)
          type = topType;
        if(enemyKind[i] == 0 && (bottomType == 6 || bottomType == 7))
          immune = 1;
        if(enemyKind[i] == 1 && (topType == 6 || topType == 7))
          immune = 1;
        if(immune == 0 && enemyState[i] != 0 && enemyState[i] != 7 && enemyState[i] != 8)
        {
          // Facing left with playerX 100, enemies at x 100 down to 101 - frameWidth are hit;
          // facing right, the range mirrors to the right.
          int dist = playerX - enemyX[i];
          if(facingLeft && dist >= 0 && dist < characterSprite.frameWidth || !facingLeft && dist <= 0 && dist > -characterSprite.frameWidth)
          {
            enemyHp[i] -= attackPower[speedLevel];
            if(enemyHp[i] <= 0)
            {
              enemyTimer[i] = 0;
              enemyState[i] = 4;
            } else
            if(enemyHasAttack[type])
            {
              enemyState[i] = 6;
              enemyCounter[i] = attackDuration[type];
            } else
            {
              enemyTimer[i] = recoverTime[type];
              enemyState[i] = 1;
            }
          }
        }
      }

    } else
    if(stageMode == 1 && Math.abs(endingY - (75 + playerY + 48)) < 3 && (!facingLeft && endingX - (playerX - scrollX) > 0 && endingX - (playerX - scrollX) < 50 || facingLeft && endingX - (playerX - scrollX) < 0 && endingX - (playerX - scrollX) > -50))
    {
      // On stage 6 the strike needs the player on the opponent's line within 3 px and facing it
      // within 50 px, and each hit removes attackPower[0]. At 0 or below, the opponent enters
      // phase 0 with timer 20, which update counts down before the walk-off.
      endingCounter -= attackPower[0];
      if(endingCounter <= 0)
      {
        endingPhase = 0;
        endingTimer = 20;
      }
    }
  }

  /**
   * Fills slot enemyCount in the waiting state. Entries are staggered by 12 ticks per slot plus a
   * random -9 to 9, with 4 more for the top row, and never less than 1; slot 2 waits 16 to 34
   * ticks.
   */
  public final void spawnEnemy(int x, int y, int kind)
  {
    enemyKind[enemyCount] = kind;
    enemyState[enemyCount] = 1;
    enemyTimer[enemyCount] = 1 + 12 * enemyCount + random.nextInt() % 10;
    if(kind == 1)
      enemyTimer[enemyCount] += 4;
    if(enemyTimer[enemyCount] < 1)
      enemyTimer[enemyCount] = 1;
    enemyX[enemyCount] = x;
    enemyY[enemyCount] = y;
    // Starting hit points come from enemyHealth by the row's type.
    if(kind == 0)
      enemyHp[enemyCount] = enemyHealth[bottomType];
    else
      enemyHp[enemyCount] = enemyHealth[topType];
    enemyCount++;
    activeEnemies++;
  }

  // low nibble of enemyTypes is the first enemy type, high nibble the second
  public final void spawnWave(byte enemyTypes, int spawnX)
  {
    boolean useLeft = true;
    enemyCount = 0;
    activeEnemies = 0;
    int kind1 = enemyTypes & 15;
    int kind2 = enemyTypes >> 4;
    int count1 = 1;
    if(kind1 == kind2)
    {
      kind2 = 0;
      count1 = 2;
    }
    int i = 0;
    bottomType = kind1;
    topType = kind2;
    boolean differentType = false;
    if(bottomKind != kind1 || topKind != kind2)
    {
      differentType = true;
      audio.pauseMusic();
    }
    loadEnemySprites(kind1, kind2);
    int spawnIndex = 0;
    for(i = 0; i < spawnCount[kind1] * count1; i++)
    {
      // Sides alternate, starting on the right. Right entries spawn at spawnX and left ones at
      // spawnX - screenWidth - 2 * tileWidth - 24, which is 248 px back for a 176-px screen and
      // 24-px tiles.
      useLeft = !useLeft;
      int xOffset = 0;
      if(useLeft)
        xOffset = -screenWidth - (backgroundMap.tileWidth << 1) - 24;
      // Walkers start on the stage's rowLowLimit line; type 6 gets a random line from 0 to 66.
      int spawnY = rowLowLimit[stage];
      if(kind1 == 6)
      {
        spawnY = Math.abs(random.nextInt() % 67);
        if(useLeft)
          xOffset -= spawnJitter;
        else
          xOffset += spawnJitter;
      }
      spawnEnemy(spawnX + xOffset, spawnY, 0);
      // The index is read before the increment, so drawOrder starts as 0, 1, 2 and so on.
      drawOrder[spawnIndex] = spawnIndex++;
    }

    if(kind2 != 0)
    {
      for(i = 0; i < spawnCount[kind2]; i++)
      {
        useLeft = !useLeft;
        int xOffset = 0;
        if(useLeft)
          xOffset = -screenWidth - (backgroundMap.tileWidth << 1) - 24;
        int spawnY = rowLowLimit[stage];
        if(kind2 == 6)
        {
          spawnY = 18 + random.nextInt() % 18;
          if(useLeft)
            xOffset -= spawnJitter;
          else
            xOffset += spawnJitter;
        }
        spawnEnemy(spawnX + xOffset, spawnY, 1);
        drawOrder[spawnIndex] = spawnIndex++;
      }

    }
    waveActive = true;
    // Both counts are set from the final index, replacing the totals spawnEnemy built up.
    enemyCount = spawnIndex;
    activeEnemies = spawnIndex;
    if(differentType)
      audio.resumeMusic();
  }

  /**
   * Decides walkability from the per-stage row limits and one map tile. Above rowTopLimit is
   * blocked, and rowMidLimit to rowMaxLimit is always open. Otherwise the tile at column x /
   * tileWidth in map row 5, or row 7 below rowMaxLimit, must be under groundLimits. On stage 1, y
   * 10 is blocked, y 25 is open, and y 15 and y 40 depend on the tiles in rows 5 and 7.
   */
  public final boolean isPassable(int x, int y)
  {
    if(y < rowTopLimit[stage])
      return false;
    int column = x / backgroundMap.tileWidth;
    int row = 5;
    if(y >= rowMidLimit[stage] && y <= rowMaxLimit[stage])
      return true;
    if(y > rowMaxLimit[stage])
      row = 7;
    if(backgroundMap.tiles[column + row * backgroundMap.rowStride] < groundLimits[stage])
      return true;
    return false;
  }

  /**
   * Sets facing from dx, reversed when reverseControls is on, then moves both axes together only
   * if the target is in bounds and passable. An axis out of range keeps its old value: y outside 0
   * to 67, or x within half a frame of a screen edge. The move still happens if the other axis was
   * in range. Returns whether a step was requested, not whether the player moved.
   */
  public final boolean movePlayer(int dx, int dy)
  {
    if(reverseControls)
    {
      if(dx < 0)
        facingLeft = false;
      if(dx > 0)
        facingLeft = true;
    } else
    {
      if(dx < 0)
        facingLeft = true;
      if(dx > 0)
        facingLeft = false;
    }
    int newX = playerX + dx;
    int newY = playerY + dy;
    boolean inBounds = false;
    if(dy != 0)
    {
      if(newY >= 0 && newY < 68)
        inBounds = true;
      else
        newY = playerY;
    }
    if(dx != 0)
    {
      if(newX > scrollX + (characterSprite.frameWidth >> 1) && newX < scrollX + screenWidth - (characterSprite.frameWidth >> 1))
        inBounds = true;
      else
        newX = playerX;
    }
    if(inBounds && isPassable(newX, newY))
    {
      playerY = newY;
      playerX = newX;
    }
    if(dx == 0 && dy == 0)
      return false;
    return true;
  }

  /**
   * Bubble sort of drawOrder by enemyY over the used slots, repeated until a pass makes no swap.
   * Equal y keeps the current order, and the enemy arrays themselves never move.
   */
  public final void sortEnemiesByY()
  {
    boolean sorted = false;
    while(!sorted)
    {
      sorted = true;
      for(int i = 0; i < enemyCount - 1; i++)
      {
        int a = drawOrder[i];
        int b = drawOrder[i + 1];
        if(enemyY[a] > enemyY[b])
        {
          sorted = false;
          drawOrder[i] = b;
          drawOrder[i + 1] = a;
        }
      }

    }
  }

  /**
   * Draws a three-frame-wide type 6 enemy. Flipped, frames 5, 4 and 3 go left to right from x.
   * Otherwise frames 2, 1 and 0 go right to left, starting at x and stepping one frame width left
   * each time.
   */
  public final void drawSpriteRow(Graphics g, Sprite sprite, int x, int y, boolean flip)
  {
    int tw = sprite.frameWidth;
    if(flip)
    {
      sprite.drawFrame(g, x, y, 5);
      x += tw;
      for(int i = 0; i < 1; i++)
      {
        sprite.drawFrame(g, x, y, 4);
        x += tw;
      }

      sprite.drawFrame(g, x, y, 3);
    } else
    {
      sprite.drawFrame(g, x, y, 2);
      x -= tw;
      for(int j = 0; j < 1; j++)
      {
        sprite.drawFrame(g, x, y, 1);
        x -= tw;
      }

      sprite.drawFrame(g, x, y, 0);
    }
  }

  /**
   * Draws the attack effect during phase 2, then the opponent from bossImage. bossImage is a sheet
   * of 8 columns of 90 by 70 cells, clipped with (endingX, endingY) as bottom centre. Frame 13
   * shows column 5 of row 1 by drawing the sheet 450 px left and 70 px up.
   */
  public final void drawEnding(Graphics g)
  {
    // After defeat, odd endingTimer ticks skip drawing, so the opponent blinks through the final
    // countdown.
    if(endingCounter <= 0 && endingTimer % 2 == 1)
      return;
    if(endingPhase == 2)
    {
      // Effects are clipped to a small window and slid 3 px per endingTimer tick for the
      // three-image burst. endingKind 1 instead alternates two 45-px cells of effectImageA.
      if(endingFacingLeft)
      {
        if(endingKind == 1)
        {
          g.setClip((endingX - 45) - 45 + 17, (endingY - 70) + 17, 45, 34);
          g.drawImage(effectImageA, ((endingX - 45) - 45 + 17) - 45 * (endingTimer % 2), (endingY - 70) + 17, 20);
        } else
        {
          g.setClip((endingX - 45) + 16 - 50, (endingY - 70) + 18, 50, 50);
          g.drawImage(effectImageB, ((endingX - 45) + 16) - 3 * endingTimer, ((endingY - 70) + 18) - 14 + 3 * endingTimer, 20);
          g.drawImage(effectImageB, ((endingX - 45) + 16) - 3 * endingTimer + 18, (((endingY - 70) + 18) - 14 + 3 * endingTimer) - 18, 20);
          g.drawImage(effectImageB, ((endingX - 45) + 16) - 3 * endingTimer + 36, (((endingY - 70) + 18) - 14 + 3 * endingTimer) - 36, 20);
        }
      } else
      if(endingKind == 1)
      {
        g.setClip((endingX - 45) + 75, (endingY - 70) + 17, 45, 34);
        g.drawImage(effectImageA, ((endingX - 45) + 75) - 45 * (endingTimer % 2), ((endingY - 70) + 17) - 34, 20);
      } else
      {
        g.setClip((endingX - 45) + 75, (endingY - 70) + 17, 50, 50);
        g.drawImage(effectImageC, ((endingX - 45) + 75) - 14 + 3 * endingTimer, ((endingY - 70) + 17) - 14 + 3 * endingTimer, 20);
        g.drawImage(effectImageC, (((endingX - 45) + 75) - 14 + 3 * endingTimer) - 18, (((endingY - 70) + 17) - 14 + 3 * endingTimer) - 18, 20);
        g.drawImage(effectImageC, (((endingX - 45) + 75) - 14 + 3 * endingTimer) - 36, (((endingY - 70) + 17) - 14 + 3 * endingTimer) - 36, 20);
      }
    }
    int frame = 0;
    // Frames 0 to 7 face left and 8 to 15 face right. A pause shows 0 or 5, walking cycles 1 to 4
    // at half the timer rate, and attacking alternates 6 and 7.
    switch(endingPhase)
    {
    case 0:
      if(endingTimer < 4)
        frame = endingFacingLeft ? 0 : 8;
      else
        frame = endingFacingLeft ? 5 : 13;
      break;

    case 1:
      frame = endingFacingLeft ? 1 + endingTimer / 2 % 4 : 9 + endingTimer / 2 % 4;
      break;

    case 2:
      frame = endingFacingLeft ? 6 + endingTimer % 2 : 14 + endingTimer % 2;
      break;
    }
    g.setClip(endingX - 45, endingY - 70, 90, 70);
    if(bossImage != null)
      g.drawImage(bossImage, (endingX - 45) - frame % 8 * 90, (endingY - 70) - frame / 8 * 70, 20);
  }

  /**
   * Paints shadows, enemies, pickups and the player in y order. With no active enemies only the
   * player is drawn; in stageMode 1 the opponent is also drawn, layered by its line, with its
   * health bar. Otherwise drawOrder is walked back to front, and the player is drawn just before
   * the first enemy at or below its y, or last if there is none.
   */
  public final void drawScene(Graphics g)
  {
    int cy = playerY + 120 - 2;
    shadowSprite.drawCurrent(g, playerX - scrollX - (shadowSprite.frameWidth >> 1), cy);
    if(activeEnemies == 0)
    {
      if(stageMode == 1)
      {
        if(endingY > 75 + playerY + 48)
        {
          drawPlayer(g);
          drawEnding(g);
        } else
        {
          drawEnding(g);
          drawPlayer(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // A bar of 30 segments, 4 px apart from y 20. The first 30 - endingCounter segments use
        // color 8323072 and the rest 0xff0000, so with 24 health left, 6 use the first color.
        for(int i = 0; i < 30; i++)
        {
          if(i < 30 - endingCounter)
            g.setColor(8323072);
          else
            g.setColor(0xff0000);
          g.fillRect(5, 20 + 4 * i, 10, 3);
        }

      } else
      {
        drawPlayer(g);
      }
      return;
    }
    int tileIndex = 0;
    boolean drawn = false;
    boolean skipTile = false;
    for(int i = 0; i < enemyCount; i++)
    {
      skipTile = false;
      int enemyIndex = drawOrder[i];
      if(!drawn && enemyY[enemyIndex] >= playerY)
      {
        drawPlayer(g);
        drawn = true;
      }
      int kind = bottomType;
      if(enemyKind[enemyIndex] == 1)
        kind = topType;
      // Type 7 x is used without subtracting scrollX, and it is drawn only while falling. One
      // frame is drawn at its spot, and a second at cy2, which rises toward the spot as
      // enemyCounter grows and is capped there. At enemyCounter = -screenHeight, ovalX is 7, so a
      // 7-column sheet gives frame 0 at the spot and frame 4 for the falling part.
      if(kind == 7)
      {
        if(enemyState[enemyIndex] == 2)
        {
          int ovalX = -(enemyCounter[enemyIndex] * 7 + 6) / screenHeight + 1;
          int frameNum =((enemyKind[enemyIndex] != 0) ? (topEnemySprite.frameCols << 1) : (bottomEnemySprite.frameCols << 1)) - ovalX;
          int frameNum2 = 11;
          int cy2 = enemyY[enemyIndex] + 120 + enemyCounter[enemyIndex] + (screenHeight >> 1);
          if(frameNum <= 10)
            cy2 = (cy2 - 96 << 1) + 96;
          frameNum -= 7;
          frameNum2 -= 7;
          if(frameNum > 2)
          {
            frameNum2 = frameNum + 2;
            if(frameNum2 == 4)
              frameNum2 = 5;
          }
          if(frameNum > 3)
            frameNum = 5 - frameNum;
          if(frameNum < 0)
            frameNum = 7;
          if(cy2 > enemyY[enemyIndex] + 120)
            cy2 = enemyY[enemyIndex] + 120;
          if(enemyKind[enemyIndex] == 0)
          {
            bottomEnemySprite.drawCentered(g, enemyX[enemyIndex], enemyY[enemyIndex] + 120, frameNum);
            bottomEnemySprite.drawCentered(g, enemyX[enemyIndex], cy2, frameNum2);
          } else
          {
            topEnemySprite.drawCentered(g, enemyX[enemyIndex], enemyY[enemyIndex] + 120, frameNum);
            topEnemySprite.drawCentered(g, enemyX[enemyIndex], cy2, frameNum2);
          }
        }
        continue;
      }
      switch(enemyState[enemyIndex])
      {
      // Free slots are skipped.
      case 0:
        skipTile = true;
        tileIndex = 10;
        break;

      // Wind-up shows frames 5 and 6, or 12 and 13 facing left, switching every 2 ticks.
      case 3:
        if(enemyFacingLeft[enemyIndex])
          tileIndex = 12 + (enemyTimer[enemyIndex] >> 1) % 2;
        else
          tileIndex = 5 + (enemyTimer[enemyIndex] >> 1) % 2;
        break;

      // Waiting enemies blink, hidden on even timer ticks; recovering ones in state 5 stay
      // visible.
      case 1:
      case 5:
        if((enemyTimer[enemyIndex] & 1) == 0 && enemyState[enemyIndex] == 1)
          skipTile = true;
        if(enemyFacingLeft[enemyIndex])
          tileIndex = 3;
        else
          tileIndex = 8;
        break;

      case 6:
        if((enemyTimer[enemyIndex] >> 1 & 1) == 0)
          skipTile = true;
        // falls through: a knocked-back enemy blinks with the walk frames

      case 2:
        // The walk frame changes every 2 moving ticks: frames 0 to 3 facing right, 11 down to 8
        // facing left.
        int animFrame = (enemyTimer[enemyIndex] >> 1) % 4;
        if(enemyFacingLeft[enemyIndex])
          tileIndex = 11 - animFrame;
        else
          tileIndex = animFrame;
        break;

      case 4:
        // The dying state plays deathSprite frames 0 to 5 from enemyTimer, which frees the slot at
        // 6.
        tileIndex = enemyTimer[enemyIndex];
        deathSprite.drawFrame(g, enemyX[enemyIndex] - scrollX - 10, enemyY[enemyIndex] + 120 - deathSprite.frameHeight - 10, tileIndex);
        skipTile = true;
        break;
      }
      if(!skipTile)
      {
        int cx = enemyX[enemyIndex] - scrollX;
        cy = enemyY[enemyIndex] + 120;
        shadowSprite.drawCurrent(g, cx - (shadowSprite.frameWidth >> 1), cy - (shadowSprite.frameHeight >> 1));
        // Type 6 is drawn only while chasing.
        if(kind == 6)
        {
          if(enemyState[enemyIndex] == 2)
          {
            // bob up and down between 0 and spriteFrameCount pixels
            enemyFrame[enemyIndex]++;
            if(enemyFrame[enemyIndex] == spriteFrameCount * 2)
              enemyFrame[enemyIndex] = 0;
            // enemyFrame runs 0 to 9 and folds into 0 up to 5 and back to 1, so frame 7 moves the
            // sprite down by 10 - 7 = 3 px.
            int tile = enemyFrame[enemyIndex];
            if(tile > spriteFrameCount)
              tile = spriteFrameCount * 2 - tile;
            if(enemyKind[enemyIndex] == 0)
              drawSpriteRow(g, bottomEnemySprite, cx - (bottomEnemySprite.frameWidth >> 1), tile + cy - bottomEnemySprite.frameHeight, enemyFacingLeft[enemyIndex]);
            else
              drawSpriteRow(g, topEnemySprite, cx - (topEnemySprite.frameWidth >> 1), tile + cy - topEnemySprite.frameHeight, enemyFacingLeft[enemyIndex]);
          }
        } else
        if(enemyState[enemyIndex] == 7)
        {
          smallPickupSprite.drawCurrent(g, cx - (smallPickupSprite.frameWidth >> 1), cy - smallPickupSprite.frameHeight);
        } else
        if(enemyState[enemyIndex] == 8)
        {
          largePickupSprite.drawCurrent(g, cx - (largePickupSprite.frameWidth >> 1), cy - largePickupSprite.frameHeight);
        } else
        if(enemyKind[enemyIndex] == 0)
          bottomEnemySprite.drawFrame(g, cx - (bottomEnemySprite.frameWidth >> 1), cy - bottomEnemySprite.frameHeight, tileIndex);
        else
          topEnemySprite.drawFrame(g, cx - (topEnemySprite.frameWidth >> 1), cy - topEnemySprite.frameHeight, tileIndex);
      }
    }

    if(!drawn)
      drawPlayer(g);
  }

  /**
   * Skips even ticks of hitCooldown so the player blinks after a hit. Standing uses frame 0 or 9,
   * and walking uses 1 to 4 (right) or 13 down to 10 (left) from animFrame / 2. Attacks use 5 and
   * 6, or 7 for combo 1 and 8 for combo 2, with 9 added when facing left.
   */
  public final void drawPlayer(Graphics g)
  {
    if(hitCooldown > 0 && (hitCooldown & 1) == 0)
      return;
    int tile = 0;
    boolean skipDraw = false;
    int x = playerX - scrollX - (characterSprite.frameWidth >> 1);
    int y = playerY + 120 - characterSprite.frameHeight;
    switch(playerState)
    {
    case 0:
      int step = animFrame >> 1;
      if(idle)
      {
        if(facingLeft)
          tile = 9;
        else
          tile = 0;
      } else
      if(facingLeft)
        tile = 13 - step;
      else
        tile = 1 + step;
      break;

    case 1:
      if(comboCount == 1)
      {
        if(facingLeft)
          tile = 16;
        else
          tile = 7;
      } else
      if(comboCount == 2)
      {
        if(facingLeft)
          tile = 17;
        else
          tile = 8;
      } else
      if(facingLeft)
        tile = 14 + (animFrame >> 1);
      else
        tile = 5 + (animFrame >> 1);
      break;

    // Dying shows deathSprite frames 0 to 5 instead of the character and sets exitReady.
    case 2:
      tile = animFrame / 6;
      if(tile < 6)
        deathSprite.drawFrame(g, x + 12, y + 28, tile);
      exitReady = true;
      skipDraw = true;
      break;
    }
    if(!skipDraw)
      if(playerState == 1 && comboCount == 2 && animFrame % 2 == 1)
        characterSprite.drawFrame(g, x, y + 1, tile);
      else
        characterSprite.drawFrame(g, x, y, tile);
  }

  /**
   * Paints a whole frame once ready is set: map layers, the bottom bar sprite, the scene, then
   * text overlays. drawing is true only while it runs. frameCounter advances once per call and
   * times the blinking text and the bobbing go sign.
   */
  public final void drawFrame(Graphics g)
  {
    if(!ready)
      return;
    drawing = true;
    backgroundMap.draw(g, 0, backgroundMap.tileHeight * 2);
    foregroundMap.draw(g, 0, 0);
    barSprite.drawCurrent(g, 0, screenHeight - barSprite.frameHeight);
    drawScene(g);
    if(!waveActive && !paused)
    {
      // The bounce offset runs 0, 1, 2, 3, 4, 3, 2, 1 over 8 frames, shown while no wave holds the
      // camera.
      int i = frameCounter & 7;
      if(i > 4)
        i = 8 - i;
      goButton.drawAligned(g, -6 + i, 0, Graphics.RIGHT | Graphics.VCENTER);
    }
    // Paused shows one label at bottom right and one at bottom left; otherwise a single label at
    // bottom right.
    if(paused)
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, 0);
      g.setColor(0xffffff);
      g.drawString("\u7EE7\u7EED", screenWidth - font.stringWidth("\u7EE7\u7EED"), screenHeight - font.getHeight(), 20);
      g.drawString("\u8FD4\u56DE\u83DC\u5355", 0, screenHeight - font.getHeight(), 20);
    } else
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.drawString("\u6682\u505C", screenWidth - font.stringWidth("\u6682\u505C"), screenHeight - font.getHeight(), 20);
    }
    // Negative health is clamped here, so the counter never shows below 0.
    if(health < 0)
      health = 0;
    g.setColor(0xffffff);
    g.drawString(String.valueOf(health), 98, 192, 20);
    // The level-complete text shows for 2 frames and hides for 2.
    if(levelComplete && (frameCounter >> 1 & 1) == 0)
      g.drawString("\u8FC7 \u5173 \uFF01\uFF01", 88, 35, 17);
    drawing = false;
    frameCounter++;
  }

  /**
   * Vibrates only when enabled; any exception from DeviceControl is swallowed so play continues.
   */
  public final void vibrate(int frequency, int duration)
  {
    if(vibrationEnabled)
      try
      {
        DeviceControl.startVibra(frequency, duration);
      }
      catch(Exception exception)
      { }
  }

  /**
   * Gates the digit 9, 5 and 7 key handling in update.
   */
  public boolean active;
  private boolean ready;
  public boolean paused;
  public int screenWidth;
  public int screenHeight;
  public KeyState keys;
  private Random random;
  private int frameCounter;
  public ScrollMap backgroundMap;
  public ScrollMap foregroundMap;
  /**
   * Camera x in map pixels; map positions minus scrollX give screen x.
   */
  public int scrollX;
  public int stage;
  /**
   * Per-stage terrain limits for isPassable and the spawn line, indexed by stage.
   */
  private int groundLimits[] = {
      0, 65, 61, 61, 69, 69, 69
  };
  private int rowTopLimit[] = {
      0, 13, 13, 13, 25, 13, 13
  };
  private int rowMidLimit[] = {
      0, 22, 22, 23, 41, 25, 33
  };
  private int rowLowLimit[] = {
      0, 26, 26, 34, 44, 27, 41
  };
  private int rowMaxLimit[] = {
      0, 33, 29, 45, 49, 29, 49
  };
  public Sprite characterSprite;
  public int speedLevel;
  public boolean hitLocked;
  public int playerX;
  public int playerY;
  public int animFrame;
  public int hitCooldown;
  public boolean facingLeft;
  public int health;
  public Sprite smallPickupSprite;
  public Sprite largePickupSprite;
  public Sprite shadowSprite;
  public int playerState;
  public int attackDelay;
  public boolean reverseControls;
  /**
   * Per-enemy-type tables, indexed by bottomType or topType.
   */
  public int enemyHealth[] = {
      12, 3, 6, 1, 2, 4, 1, 1, 0, 0, 
      0
  };
  /**
   * Enemies subtract attackPower[type] from health, and the player's strike uses
   * attackPower[speedLevel].
   */
  public int attackPower[] = {
      1, 3, 4, 1, 2, 3, 2, 4, 0, 0, 
      0
  };
  public int enemySpeed[] = {
      7, 10, 2, 4, 5, 3, 7, 1, 0, 0, 
      0
  };
  /**
   * Enemies per wave row by type; doubled for the bottom row when both nibbles name the same type.
   */
  public int spawnCount[] = {
      0, 1, 2, 5, 4, 2, 3, 6, 0, 0, 
      0
  };
  /**
   * Types marked true are knocked back when hit instead of stunned.
   */
  public boolean enemyHasAttack[] = {
      false, true, false, false, true, true, false, false, false, false
  };
  public int attackDuration[] = {
      0, 20, 3, 0, 8, 8, 0, 0, 0, 0, 
      0
  };
  public int recoverTime[] = {
      10, 2, 2, 2, 2, 2, 2, 2, 0, 0, 
      0
  };
  /**
   * Horizontal step per tick; the player and the camera cap use moveSpeed[speedLevel].
   */
  public int moveSpeed[] = {
      7, 10, 3, 8, 5, 4, 1, 1, 1
  };
  /**
   * Height in pixels of the type 6 bob.
   */
  private static int spriteFrameCount = 5;
  /**
   * Slots used by the current wave.
   */
  private int enemyCount;
  /**
   * Slots of the wave not yet freed; reaching 0 ends the wave.
   */
  private int activeEnemies;
  private int enemyX[];
  private int enemyY[];
  private int enemyState[];
  private int enemyTimer[];
  private boolean enemyFacingLeft[];
  private int enemyKind[];
  private int enemyHp[];
  /**
   * Per-state counter: knockback ticks, pickup lifetime, type 6 direction of -1 or 1, or type 7
   * drop offset.
   */
  private int enemyCounter[];
  private int enemyFrame[];
  /**
   * Slot indices sorted by enemyY for drawing.
   */
  private int drawOrder[];
  public Sprite bottomEnemySprite;
  public Sprite topEnemySprite;
  /**
   * Types of the current wave's bottom (kind 0) and top (kind 1) rows, used to index the type
   * tables.
   */
  private int bottomType;
  private int topType;
  /**
   * True while a wave or the final fight is on; it stops the camera and hides the go sign.
   */
  public boolean waveActive;
  public boolean vibrationEnabled;
  public int flags[] = {
      0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0
  };
  public boolean levelComplete;
  public int fadeTimer;
  public Image backgroundImages[];
  public Image foregroundImages[];
  public Sprite goButton;
  public Sprite barSprite;
  public Sprite deathSprite;
  public GameScreen2 audio;
  public boolean introPhase;
  public boolean exiting;
  /**
   * Types whose sheets are loaded, or -1 to force a reload.
   */
  public int bottomKind;
  public int topKind;
  public int moveAmount;
  public boolean idle;
  /**
   * Extra x offset for type 6 spawns, added on the side they enter from.
   */
  private static int spawnJitter = 0;
  public boolean exitReady;
  public boolean drawing;
  public Font font;
  public int stageMode;
  public Image bossImage;
  public Image effectImageA;
  public Image effectImageB;
  public Image effectImageC;
  /**
   * Opponent health in the final fight.
   */
  public int endingCounter = 0;
  public int endingPhase;
  public int endingTimer = 0;
  public int endingKind;
  public int endingX;
  public int endingY;
  public int endingStepX = 2;
  public int endingStepY = 1;
  public boolean endingFacingLeft;
  /**
   * Time of the last attack press, used for the 300 to 500 ms combo window.
   */
  public long lastKeyTime = 0L;
  public int comboCount;

}
