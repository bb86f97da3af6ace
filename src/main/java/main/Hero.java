/*
 * Drives the player-controlled actor each tick. loadState unpacks its settings from a short array,
 * advance applies cooldown, animation and acceleration, and runStates runs a two-level state
 * machine that switches on kind and then on state. update draws the actor relative to the scroll
 * offset. Transitions go through setState or changeMode, with resetState as the common way back to
 * (0, 0). Positions and velocities are fixed point with 8 fractional bits, so posX >> 8 is a
 * pixel, and syncSprites copies position, facing and animation onto companion actors in
 * GameState.actors slots 1, 2, 3, 5 and 6.
 */
package main;

import a.Rng;
import a.TileMap;
import javax.microedition.lcdui.Canvas;

public final class Hero extends Actor
{

   /**
    * Flips each time state 15 finds its animation done with no lives left. The first such pass
    * only clears it and leaves; the next one sets it again and calls promptContinue.
    */
   private boolean toggle = true;
   /**
    * Pixel x seen by the last checkDrift call. Zero means no call has recorded it yet, so the
    * first call plays the drift effect at once.
    */
   private int lastX = 0;
   /**
    * Pixel x where the current 40-pixel drift measurement began. Zero means the next checkDrift
    * call starts a new measurement.
    */
   private int anchorX = 0;  
   /**
    * prevTime and lastTime hold the two most recent timestamps taken by isDoubleTapped, in the
    * units of now().
    */
   private long prevTime = 0;
   private long lastTime = 0;

   /**
    * Reads eleven consecutive shorts starting at idx: kind, state, a flag word, rangeMin,
    * rangeMax, two links, x, y, delay and extra. x, y and delay are shifted into 8.8 fixed point.
    * Flag bits 0 to 3 become status[0] to status[3], and status[0] also picks the sign of
    * signedSpeed. baseTop is read from bounds[1] only after setState has run.
    */
   final void loadState(short[] data, int idx, int owner)
   {
      if (Actor.isLoadSkipped()) return;
      this.mover = new Mover();
      mover.reset();

      this.owner = owner;
      this.kind = data[idx++];
      this.sprite = GameState.sprites[this.kind];
      this.state = data[idx++];
      int flags = data[idx++];
      this.status[0] = (flags & 0x01) != 0;
      this.status[1] = (flags & 0x02) != 0;
      this.status[2]= (flags & 0x04) != 0;
      this.status[3] = (flags & 0x08) != 0;
      this.signedSpeed = status[0] ?  -speed : speed;
      this.rangeMin = data[idx++];
      this.rangeMax = data[idx++];
      this.links[0] = data[idx++];
      this.links[1] = data[idx++];
      this.posX = data[idx++] << 8;
      this.posY = data[idx++] << 8;
      this.delay = data[idx++] << 8;
      this.extra = data[idx];

      this.setState(this.state, true);
      this.baseTop = this.bounds[1];
      this.linkIndex = -1;
   }

   /**
    * syncSprites(false) runs first so that companions follow even on draw-only ticks without
    * spending heal or life presses. The 8.8 position is turned into pixels, the scroll offset is
    * subtracted, and the sprite is drawn 6 pixels lower than the raw y.
    */
   final void update(int scrollX, int scrollY)
   {
      if (Actor.isFrameSkipped()) return;
      syncSprites(false);
      if (Camera.isVisible(this))
      {
         int drawX = (posX >> 8) - scrollX;
         int drawY = (posY >> 8) - scrollY + 6;
         this.sprite.draw(drawX, drawY, status[0], status[1], frame);
         this.mover.draw(this);
      }
      // In GameState.mode 7, refresh runs on every update, whether or not the actor was visible.
      if (GameState.mode == 7) this.refresh(false);
   }

   /**
    * The per-tick physics step. It is skipped while status[3] is false, while frame is -1, while
    * frozen or paused, and while effects are busy or pauseTicks is 0 or more. The return value
    * tells the caller whether the step ran. Acceleration is added to velocity only after animate.
    */
   final boolean advance()
   {
      if (!status[3]) return false;
      if (frame == -1) return false;
      if (frozen) return false; 
      if (GameState.paused || Controls.effects.busy || Controls.pauseTicks >= 0) return false;   
      // cooldown counts down to 0 and never goes below it.
      if (cooldown > 0) 
      {
         cooldown--;
      }
      this.animate(false);
      velX += accelX;
      velY += accelY;
      return true;
   }

   /**
    * Unlike advance, this calls updateTimers before the pause checks, and frozen is tested after
    * them. Each kind branch ends with syncSprites(true), so heal and life presses are handled
    * there. The method returns true once the switch is reached, even when no case matches.
    */
   final boolean runStates()
   {
      if (!status[3]) return false;
      if (frame == -1) return false;
      this.updateTimers();
      if (GameState.paused || Controls.effects.busy || Controls.pauseTicks >= 0) return false;
      if (frozen) return false; 

      kinds:
      switch (kind)
      {
      case 0:
      switch (state)
      {
      case 0:
      // The idle state. checkTimer(5000) decides when state 26 starts. Otherwise the actor steps
      // and applies physics, then either begins a fall in state 4 with steering on or reads input
      // through handleInput.
      if (checkTimer(5000))
      {
         this.setState(26, true);
      }
      else
      {
         this.step(1, true);
         this.applyPhysics(true);
         if (!this.isOnGround())
         {
            this.setState(4, true);
            steering = true;
         }
         else
         {
            handleInput();
         }
      }
      break;

      // Running. Losing the ground starts a fall. A door, a jump into state 2 and a down press
      // into state 20 all take precedence over continuing to run.
      case 1:
      if (tryEnterDoor(19)) break;
      if (!this.isOnGround())
      {
         this.setState(4, true);
         steering = true;
         break;
      }

      checkDrift();

      if (tryJump(2)) break;  
      if (Controls.downPressed(false))
      {
         this.setState(20, true);
         break;
      }

      // While input is locked, the run continues without checking the held key.
      if (GameState.inputLocked) break;

      // Releasing the key for the faced side (status[0] set means left) returns the actor to idle.
      if (status[0])
      {
         if (!Controls.leftPressed(false))
         {
            resetState();
            break;
         }
      }
      else
      {
         if (!Controls.rightPressed(false))
         {
            resetState();
            break;
         }
      }
      // 4096 is 16 pixels per tick in 8.8. At that speed control passes to changeMode(3, 3), the
      // same numbers as case 3 of the kind 3 table below.
      if (Math.abs(velX) >= 4096)
      {
         this.changeMode(3, 3);
      }
      break;

      case 2:
      // States 2, 3 and 4 move forward when their animations end, but a wall-bump jump, a door or
      // a dash can cut them short.
      if (checkWallBump(25)) break;  
      if (tryEnterDoor(19)) break;  
      if (isAnimDone())
      {
         this.setState(state + 1, true);
      }
      // tryJump(6) runs after the move to state 3, so a jump press in the same tick overrides it.
      tryJump(6);
      break;

      case 3:
      if (checkWallBump(25)) break;
      if (tryEnterDoor(19)) break;
      if (tryDashInput()) break;
      if (tryJump(6)) break;
      if (isAnimDone())
      {
         this.setState(state + 1, true);
      }
      break;

      case 4:
      // holdTimer is cleared on every early exit, so a hold set by handleInput never carries into
      // another state.
      if (checkWallBump(25))
      {
         holdTimer = 0;
         break;
      }
      if (tryEnterDoor(19)) 
      {
         holdTimer = 0;
         break;
      }
      if (tryDashInput())
      {
         holdTimer = 0;
         break;
      }
      if (isAnimDone())
      {
         this.setState(5, true);
      }
      // The jump test comes after the move to state 5, so a press in the same tick still wins.
      if (tryJump(6))
      {
         holdTimer = 0;
         break;
      }
      break;

      case 5:
      // While holdTimer counts down (3 or 4 ticks, set in handleInput), state 5 tests nothing
      // else, not even landing.
      if (holdTimer > 0)
      {
         holdTimer--;
         break;
      }
      if (checkWallBump(25)) break;
      if (tryEnterDoor(19)) break;
      if (tryDashInput()) break;
      tryJump(6);
      if (this.isOnGround())
      {
         this.playEffect(owner, 7, 8, 2);
         resetState();
      }
      break;

      case 6:
      if (checkWallBump(25)) break;
      if (tryEnterDoor(19)) break;
      if (tryDashInput()) break;
      // States 6, 7 and 8 chain the same way. updateVelocity then applies steering and lets an
      // attack press hand off to changeMode(1, 9).
      if (isAnimDone())
      {
         this.setState(state + 1, true);
      }
      updateVelocity();
      break;
      case 33:  // fall-through
      case 29:
      // Both states hand off to changeMode(1, 20) once the animation ends.
      if (isAnimDone())
      {
         this.changeMode(1, 20);
      }
      break;
      case 7:
      if (checkWallBump(25)) break;
      if (tryEnterDoor(19)) break;
      if (tryDashInput()) break;
      if (isAnimDone())
      {
         this.setState(state + 1, true);
      }
      updateVelocity();
      break;

      case 19:
      if (isAnimDone())
      {
         this.setState(27, true);
      }
      break;

      case 25:
      // After the wall-bump jump's animation ends, facing is flipped and the jump continues from
      // state 3.
      if (isAnimDone())
      {
         setFacingLeft(!status[0]);
         this.setState(3, true);
      }
      break;

      case 8:
      if (checkWallBump(25)) break;
      if (tryEnterDoor(19)) break;
      if (tryDashInput()) break;
      this.updateVelocity();
      if (this.isOnGround())
      {
         this.playEffect(owner, 7, 8, 2);
         resetState();
      }
      break;

      case 9:
      if (isAnimDone())
      {
         resetState();
      }
      break;

      case 10:
      // With lives left the actor returns to idle. Otherwise it goes through 11, then 13, 14 and
      // 15.
      if (isAnimDone())
      {
         if (Progress.getLives(0) > 0)
         {
            resetState();
         }
         else
         {
            this.setState(11, true);
         }
      }
      break;

      case 11:
      if (isAnimDone())
      {
         this.setState(13, true);
      }
      break;

      case 12:
      // State 12 lasts until the actor meets a wall in the direction of velX or touches ground.
      // Then it shakes with (6, 8) and moves to 13.
      if (!this.hitsWall(velX < 0) && !this.touchesGround()) break;
      this.setState(13, true);
      Controls.effects.shake(6, 8);
      break;

      case 13:
      if (this.isOnGround())
      {
         this.playEffect(owner, 7, 8, 2);
         this.setState(14, true);
      }
      break;
      case 14:
      if (isAnimDone())
      {
         this.setState(15, true);
      }
      break;
      case 15:
      // With lives left, toggle is set back to true so the next run of this state starts fresh.
      // Without lives, the two branches below alternate on each pass that finds the animation
      // done, because the state stays 15.
      if (isAnimDone())
      {
         if (Progress.getLives(0) > 0)
         {
            this.setState(16, true);
            toggle = true;
            break;
         }

         if (toggle)
         {
            toggle = false;
            // leaves without syncing the attached sprites
            break kinds;
         }
         else
         {
            toggle = true;
            Controls.promptContinue();
         }
      }
      break;
      case 16:
      if (isAnimDone())
      {
         resetState();
      }
      break;
      case 20:
      // Losing the ground interrupts state 20 with a fall. When the animation ends the actor
      // resets, then re-enters 20 if step(-2, false) returns true.
      if (!this.isOnGround())
      {
         this.setState(4, true);
         steering = true;
         break;
      }
      if (isAnimDone())
      {
         resetState();
         if (step(-2, false))
         {
            this.setState(20, true);
         }
      }
      break;
      case 26:
      if (isAnimDone())
      {
         resetState();
         break;
      }
      // This moves like state 0 until the animation ends. The difference is that groundType 1, not
      // isOnGround, triggers the fall.
      this.step(1, true);
      this.applyPhysics(true);
      if (groundType == 1)
      {
         this.setState(4, true);
         steering = true;
         break;
      }
      handleInput();
      break;
      case 27:
      if (checkWallBump(25)) break;
      if (isAnimDone())
      {
         this.setState(8, true);
      }
      break;
      case 31:
      if (isAnimDone())
      {
         this.setState(32, true);
      }
      break;
      } 

      syncSprites(true);
      break;  

      case 7:
      switch (state)
      {
      // handleInput calls changeMode(7, 0), (7, 1) and (7, 2), the numbers of these cases. States
      // 0 and 1 shake on fixed frames (5, or 5, 12 and 16), flash from frame 9 on, and return to
      // idle.
      case 0:
      if (this.atFrame(5))
      {
         Controls.effects.shake(6, 8);
      }

      if (this.pastFrame(9))
      {
         cMIDlet.instance.flash(true);
      }

      if (isAnimDone())
      {
         resetState();
      }
      break;

      case 1:
      if (this.atFrame(12) || this.atFrame(16) || this.atFrame(5))
      {
         Controls.effects.shake(6, 8);
      }

      if (this.pastFrame(9))
      {
         cMIDlet.instance.flash(true);
      }

      if (isAnimDone())
      {
         resetState();
      }
      break;
      case 2: 
      if (isAnimDone())
      {
         // When actors[1] is inactive the skill moves to state 3. Otherwise it moves to state 4
         // and spawns a particle batch. checkTimer(0) is called before either state tests
         // checkTimer(3000).
         if (!GameState.actors[1].status[3])
         {
            this.setState(3, true);
         }
         else
         {
            this.setState(4, true);
            Effects effects = Controls.effects;
            // each particle takes the first free slot
            for (int layer = 0; layer < 6; layer++)
            {
               // Six layers of 28 steps each try to place two particles, up to 336 in all, and a
               // particle is dropped when no slot is free. Type 1 starts at x = step*60 - 1440 +
               // layer*240 and y = 740 - step*15 - layer*120. For example, layer 1, step 0 gives
               // (-1200, 620). Type 2 starts at x = step*60 - layer*240 and y = 350 + step*15 -
               // layer*120.
               for (int step = 0; step < 28; step++)
               {
                  for (int slot = 0; slot < effects.particles.length; slot++)
                  {
                     if (effects.particles[slot][0] == 0)
                     {
                        effects.particles[slot][0] = 1;
                        effects.particles[slot][1] = (short) (step * 60 - 1440 + (layer * 15 << 4));
                        effects.particles[slot][2] = (short) (740 - step * 15 - (layer * 15 << 3));
                        effects.particles[slot][3] = (short) Rng.nextInt(3);
                        break;
                     }
                  }
                  for (int slot = 0; slot < effects.particles.length; slot++)
                  {
                     if (effects.particles[slot][0] == 0)
                     {
                        effects.particles[slot][0] = 2;
                        effects.particles[slot][1] = (short) (step * 60 - (layer * 15 << 4));
                        effects.particles[slot][2] = (short) (350 + step * 15 - (layer * 15 << 3));
                        effects.particles[slot][3] = (short) Rng.nextInt(3);
                        break;
                     }
                  }
               }
            }
         }
         this.checkTimer(0);
      }
      break;
      case 3:
      if (this.checkTimer(3000))
      {
         resetState();
      }
      break;
      case 4:
      // Here movePresses serves as a 16-tick counter. It spawns when it reads 15, the increment
      // then takes it to 16, and it wraps to 0, so a layer-0 burst of up to 56 particles comes
      // every 16th tick.
      if (movePresses == 15)
      {
         Effects effects = Controls.effects;
         for (int step = 0; step < 28; step++)
         {
            for (int slot = 0; slot < effects.particles.length; slot++)
            {
               if (effects.particles[slot][0] == 0)
               {
                  effects.particles[slot][0] = 1;
                  effects.particles[slot][1] = (short) (step * 60 - 1440);
                  effects.particles[slot][2] = (short) (740 - step * 15);
                  effects.particles[slot][3] = (short) Rng.nextInt(3);
                  break;
               }
            }
            for (int slot = 0; slot < effects.particles.length; slot++)
            {
               if (effects.particles[slot][0] == 0)
               {
                  effects.particles[slot][0] = 2;
                  effects.particles[slot][1] = (short) (step * 60);
                  effects.particles[slot][2] = (short) (350 + step * 15);
                  effects.particles[slot][3] = (short) Rng.nextInt(3);
                  break;
               }
            }
         }
      }

      movePresses++;
      if (movePresses > 15)
      {
         movePresses = 0;
      }
      {
         // The 3000 check runs on every tick whether or not a burst happened, and it ends the
         // skill through resetState.
         if (this.checkTimer(3000))
         {
            resetState();
         }
      }
      break;

      } 

      break;  

      case 1:
      switch (state)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      // A press at any tick of the swing is remembered in comboQueued. The next state is taken
      // only if Progress.comboInput is also set when the animation ends. Both flags are cleared
      // either way, so a press never carries over more than one swing.
      if (Controls.attackPressed(false))
      {
         comboQueued = true;
      }

      if (isAnimDone())
      {
         if (comboQueued && Progress.comboInput)
         {
            this.setState(state + 1, true);
         }
         else
         {
            resetState();
         }
         comboQueued = false;
         Progress.comboInput = false;
      }
      break;
      case 6:
      if (Controls.attackPressed(false))
      {
         comboQueued = true;
      }

      if (isAnimDone())
      {
         if (comboQueued && Progress.comboInput)
         {
            // bonusReady selects state 7 and is consumed. Otherwise the chain continues at state
            // 8.
            if (Controls.prompt.bonusReady)
            {
               this.setState(7, true);
               Controls.prompt.bonusReady = false;
            }
            else
            {
               this.setState(8, true);
            }
         }
         else
         {
            resetState();
         }
         comboQueued = false;
         Progress.comboInput = false;
      }
      break;
      case 7:
      if (isAnimDone())
      {
         resetState();
      }
      break;
      case 8:
      case 13:
      // These states end the chain through changeMode(0, 8), with steering on and velX zeroed.
      if (isAnimDone())
      {
         this.changeMode(0, 8);
         steering = true;
         velX = 0;
      }
      break;
      case 9:
      case 10:
      case 11:
      if (Controls.attackPressed(false))
      {
         comboQueued = true;
      }

      if (isAnimDone())
      {
         // States 9 to 11 chain like states 0 to 5, but when no follow-up is queued they end like
         // state 8 instead of going to idle.
         if (comboQueued && Progress.comboInput)
         {
            this.setState(state + 1, true);
         }
         else
         {
            this.changeMode(0, 8);
            steering = true;
            velX = 0;
         }
         comboQueued = false;
         Progress.comboInput = false;
      }
      break;
      case 12:
      if (isAnimDone())
      {
         // finisherReady selects state 14 and is consumed. Otherwise state 13 ends the chain.
         if (Controls.prompt.finisherReady)
         {
            this.setState(14, true);
            Controls.prompt.finisherReady = false;
         }
         else
         {
            this.setState(13, true);
         }
      }
      break;
      case 14:
      if (isAnimDone())
      {
         this.setState(15, true);
         // Starts a Controls.prompt with Canvas.UP and 400, whose result state 15 then polls.
         Controls.prompt.start(this, Canvas.UP, 400, owner);
      }
      break;

      case 15:
      if (isAnimDone())
      {
         // Result 1 continues to state 16, and result 2 ends the chain through changeMode(0, 8).
         // Any other value leaves the state unchanged, so the poll repeats.
         if (Controls.prompt.result == 1)
         {
            this.setState(16, true);
         }
         else if (Controls.prompt.result == 2)
         {
            this.changeMode(0, 8);
            steering = true;
            velX = 0;
         }
      }
      break;

      case 16:
      // Waits for landing, then sets launched and starts a second prompt with -5 and 600, which
      // state 17 checks the same way.
      if (this.isOnGround())
      {
         this.setState(17, true);
         this.launched = true;
         Controls.prompt.start(this, -5, 600, owner) ;
      }
      break;

      case 17:  
      if (isAnimDone())
      {
         if (Controls.prompt.result == 1)
         {
            this.setState(18, true);
         }
         else if (Controls.prompt.result == 2)
         {
            resetState();
         }
      }
      break;

      case 18:  
      if (isAnimDone())
      {
         this.setState(19, true);
      }
      break;

      case 19:  
      if (isAnimDone())
      {
         // Returns to idle and shakes, and unless Progress.isFinalStage() is true it also spawns
         // effect (4, 29, 0).
         resetState();
         Controls.effects.shake(6, 8);

         if (!Progress.isFinalStage())
         {
            this.spawnEffect(owner, 4, 29, 0);
         }
      }
      break;
      case 22:
      if (isAnimDone())
      {
         this.setState(23, true);
      }
      break;
      case 23:
      if (isAnimDone())
      {
         // steering is cleared and checkTimer(0) called before control passes to changeMode(0, 3).
         steering = false;

         this.checkTimer(0);
         this.changeMode(0, 3);
         Controls.effects.shake(6, 8);

         if (!Progress.isFinalStage())
         {
            this.spawnEffect(owner, 4, 29, 0);
         }
      }
      break;
      case 24:
      if (isAnimDone())
      {
         this.changeMode(0, 8);
         steering = true;
         velX = 0;
      }
      break;
      default:
      break;
      }

      syncSprites(true);
      break;  


      case 3:
      switch (state)
      {
      case 0:
      if (isAnimDone())
      {
         // Ending state 0 normally goes to changeMode(0, 1), but groundType 1 sends it to (0, 8).
         if (groundType != 1)
         {
            this.changeMode(0, 1); 
         }
         else
         {
            this.changeMode(0, 8);
         }
      }
      break;
      case 1:
      if (isAnimDone())
      {
         resetState();
      }
      break;
      case 2:
      if (isAnimDone())
      {
         // When the animation ends it spawns effect (1, 9, 0) and calls Progress.unlock(true)
         // before the reset.
         this.spawnEffect(owner, 1, 9, 0);
         Progress.unlock(true);
         resetState();
      }
      break;

      case 3:  
      // States 3 to 5 keep the drift effect going. As soon as ground is lost they drop into a fall
      // through changeMode(0, 4) with steering on.
      checkDrift();
      if (!this.isOnGround())
      {
         this.changeMode(0, 4);
         steering = true;
         break;
      }
      if (isAnimDone())
      {
         this.setState(4, true);
      }
      break;

      case 4:  
      checkDrift();
      if (!this.isOnGround())
      {
         this.changeMode(0, 4);
         steering = true;
         break;
      }

      // A wall on the faced side while groundType is 3 stops the movement through changeMode(0, 7)
      // with velX zeroed.
      if (this.hitsWall(status[0]) && groundType == 3)
      {
         this.changeMode(0, 7);
         steering = true;
         velX = 0;
         break;
      }

      // Releasing the key for the faced side moves on to state 5, which resets once its animation
      // ends.
      if (status[0])
      {
         if (!Controls.leftPressed(false))
         {
            this.setState(5, true);
            break;
         }
      }
      else
      {
         if (!Controls.rightPressed(false))
         {
            this.setState(5, true);
            break;
         }
      }
      break;

      case 5:  
      checkDrift();
      if (!this.isOnGround())
      {
         this.changeMode(0, 4);
         steering = true;
         break;
      }
      if (tryEnterDoor(19)) break;
      if (isAnimDone())
      {
         resetState();
      }
      break;

      default:
      break;
      }

      syncSprites(true);
      break;  

      default:
      break;
      } 

      return true;
   }

   /**
    * update calls this with false and runStates with true, and only the true calls spend heal and
    * life presses. Companion actors are then positioned. actors[3] follows the top of the bounds.
    * actors[6], [5] and [2] are switched on by kind, state, outfit and weapon. actors[1] is placed
    * last.
    */
   private void syncSprites(boolean checkPickups)
   {
      if (Actor.isFrameSkipped()) return;

      if (checkPickups)
      {
         if (Controls.healPressed(true))
         {
            int oldHealth = Progress.getHealth(0);
            if (Progress.useItem(0, 25))  
            {
               // The gain shown is the change in Progress health across useItem, so it is what was
               // actually added.
               int healthGain = Progress.getHealth(0) - oldHealth;
               this.mover.showGain(this, healthGain);
            }
         }

         if (Controls.lifePressed(true))
         {
            int oldLives = Progress.getLives(0);
            if (Progress.useItem(0, 24))  
            {
               int livesGain = Progress.getLives(0) - oldLives;
               this.mover.showGain(this, livesGain);
            }
         }
      }

      if (GameState.actors[3].status[3])
      {
         // actors[3] follows only when its owner matches, and it is placed at the top of the
         // bounds.
         if (GameState.actors[3].owner == owner)
         {
            GameState.actors[3].posX = posX;
            GameState.actors[3].posY = posY + (bounds[1] << 8);
         }
      }

      Actor outfitOverlay = GameState.actors[6];
      // actors[6] shows only in kind 0 states up to 1 while Progress.outfit is not 4. Each
      // overlay's frame is recomputed from its own sprite using the hero's state and frameTick, so
      // it stays in step with the hero's animation.
      outfitOverlay.status[3] = (kind == 0 && state <= 1 && Progress.outfit != 4);
      if (outfitOverlay.status[3])
      {
         outfitOverlay.status[0] = status[0];
         outfitOverlay.posX = posX;
         outfitOverlay.posY = posY;
         outfitOverlay.state = state;
         outfitOverlay.frameTick = frameTick;
         outfitOverlay.frame = outfitOverlay.sprite.frameAt(outfitOverlay.state, outfitOverlay.frameTick);
      }

      Actor slashOverlay = GameState.actors[5];
      // actors[5] shows in every kind 1 state, and actors[2] shows there only while
      // Progress.hasWeapon() is true.
      slashOverlay.status[3] = (kind == 1);
      if (slashOverlay.status[3])
      {
         slashOverlay.status[0] = status[0];
         slashOverlay.posX = posX;
         slashOverlay.posY = posY;
         slashOverlay.state = state;
         slashOverlay.frameTick = frameTick;
         slashOverlay.frame = slashOverlay.sprite.frameAt(slashOverlay.state, slashOverlay.frameTick);
      }

      Actor weaponOverlay = GameState.actors[2];
      weaponOverlay.status[3] = (kind == 1 && Progress.hasWeapon());
      if (weaponOverlay.status[3])
      {
         weaponOverlay.status[0] = status[0];
         weaponOverlay.posX = posX;
         weaponOverlay.posY = posY;
         weaponOverlay.state = state;
         weaponOverlay.frameTick = frameTick;
         weaponOverlay.frame = weaponOverlay.sprite.frameAt(weaponOverlay.state, weaponOverlay.frameTick);
      }

      if (GameState.actors[1].status[3])
      {
         if (kind == 0)
         {
            if (state == 19)  
            {
               GameState.actors[1].posX = posX;
               // 11 << 11 equals 88 << 8, so in kind 0 actors[1] sits 88 pixels below the hero in
               // state 19 and 24 pixels below in state 20.
               GameState.actors[1].posY = posY + (11 << 11);
               return;
            }

            else if (state == 20)
            {
               GameState.actors[1].posX = posX;
               GameState.actors[1].posY = posY + (24 << 8);
               return;
            }
         }

         else if (kind == 1)
         {
            if (state == 19)
            {
               // In kind 1 state 19, frames 6, 5, 4 and 3 raise actors[1] by 12, 28, 32 and 35
               // pixels. Other frames fall through to the plain copy below.
               if (this.atFrame(6))
               {
                  GameState.actors[1].posX = posX;
                  GameState.actors[1].posY = posY - (12 << 8);
                  return;
               }

               else if (this.atFrame(5))
               {
                  GameState.actors[1].posX = posX;
                  GameState.actors[1].posY = posY - (28 << 8);
                  return;
               }

               else if (this.atFrame(4))
               {
                  GameState.actors[1].posX = posX;
                  GameState.actors[1].posY = posY - (32 << 8);
                  return;
               }
               else if (this.atFrame(3))
               {
                  GameState.actors[1].posX = posX;
                  GameState.actors[1].posY = posY - (35 << 8);
                  return;
               }
            }
         }

         // In every other case actors[1] takes the hero's exact position.
         GameState.actors[1].posX = posX;
         GameState.actors[1].posY = posY;
      }
   }

   /**
    * Starts state 25 only when a jump press comes while canMove holds toward the faced side and
    * the leading bound is inside the map. Facing left, the left edge must be above pixel 0. Facing
    * right, the right edge must be below TileMap.width() - 1.
    */
   private boolean checkWallBump(int nextState)
   {
      if (((this.canMove(-1, true) && ((posX >> 8) + getBounds(false)[0]) > 0 && status[0])
            || (this.canMove(1, true) && ((posX >> 8) + getBounds(false)[2]) < TileMap.width() - 1 && !status[0])))
      {
         if (Controls.jumpPressed(true))
         {
            this.setState(25, true);
            this.steering = false;
            return true;
         }
      }

      return false;
   }

   /**
    * The scan runs only when the faced side's tile is 3: leftTile when facing left, rightTile when
    * facing right. It probes the column one tile width minus one beyond the leading bound. A 3 in
    * the next column back toward the hero ends the scan first.
    */
   private boolean tryEnterDoor(int nextState)
   {
      boolean foundDoor = false;
      if ((leftTile == 3) || !status[0])
      {
         if ((rightTile == 3) || status[0])
         {
            int pixelX = (posX >> 8);
            // Example with tileWidth 16, facing left, pixel x 100 and bounds[0] of -8: checkX is
            // 100 - 8 - 15 = 77, so column 4 is probed and nearColumn is 5.
            int checkX = status[0] 
                ? pixelX + bounds[0] - (TileMap.tileWidth() - 1) 
                : pixelX + bounds[2] + (TileMap.tileWidth() - 1);
            int column = checkX / TileMap.tileWidth();
            int nearColumn = status[0] ? column + 1 : column - 1;
            int feetY = (posY >> 8) + bounds[3];
            int row = feetY / TileMap.tileHeight();
            int topY = (posY >> 8) + bounds[1];
            int topRow = topY / TileMap.tileHeight();
            // Rows are scanned from as far above the top row as the feet row is below it. For
            // example, topRow 4 and row 6 give firstRow 2, so rows 2 to 6 are checked.
            int firstRow = (topRow - (row - topRow));  

            for (int y = firstRow; y <= row; y++)
            {
               if (TileMap.tileAt(nearColumn, y) == 3)
               {
                  break;
               }

               if (TileMap.tileAt(column, y) == 3)
               {
                  // A 3 at the feet row or above topRow ends the scan with no door. Only rows from
                  // topRow up to the one above the feet count.
                  if (y >= row || y < topRow)
                  {
                     break;
                  }

                  // The actor snaps to the door column's edge on its own side. Facing left it goes
                  // to (column + 1) * tileWidth, for example 80 for column 4 at width 16. Facing
                  // right it goes to column * tileWidth - 1. y goes one pixel above row y.
                  if (status[0])
                  {
                     posX = (column + 1) * TileMap.tileWidth() << 8;
                  }
                  else
                  {
                     posX = (column * TileMap.tileWidth() - 1) << 8;
                  }
                  posY = (y * TileMap.tileHeight() - 1) << 8;
                  Controls.effects.setFocus(-1, -1);
                  foundDoor = true;
                  break;
               }
            } 
         }
      }

      if (foundDoor)
      {
         // A found door moves to changeMode(0, 19), the same numbers as kind 0 state 19, which
         // leads on to state 27.
         this.changeMode(0, 19);
         this.steering = false;
         return true;
      }

      return false;
   }

   private void resetState()
   {
      // Shared by the states that end in idle, so steering is always off and checkTimer(0) has
      // always run before changeMode(0, 0).
      this.steering = false;
      this.checkTimer(0);
      this.changeMode(0, 0);
   }

   private void checkDrift()
   {
      // The effect plays on the first call and then each time pixel x is 40 or more from anchorX.
      // For example, with anchorX 100, reaching 140 plays it and clears the anchor, and the next
      // call re-anchors at the current x. The offset is +30 when facing left and -30 otherwise.
      boolean doDrift = false;
      if (lastX == 0)
      {
         lastX = posX >> 8;
         doDrift = true;
      }
      else
      {
         lastX = posX >> 8;
         if (anchorX == 0)
         {
            anchorX = lastX;
         }
         else if (Math.abs(lastX - anchorX) >= 40)
         {
            anchorX = 0;
            doDrift = true;
         }
      }

      if (doDrift)
      {
         this.playEffectAt(owner, 7, 8, 3, false, status[0] ? 30 : -30, 0);
      }
   }

   private void handleInput()
   {
      // Inputs are tried in priority order, and each success returns at once: jump, power, the two
      // skills, held down, double-tapped down, the run, attack and finally a dash.
      if (tryJump(2)) return;

      if (Controls.powerPressed(true))
      {
         // hasEnergy(50) is the gate, and useEnergy(1) is what gets spent.
         if (Progress.hasEnergy(50))
         {
            Progress.useEnergy(1);
            this.changeMode(3, 2);
            return;
         }
      }

      if (Controls.skill1Pressed(true))
      {
         if (Progress.hasItem(0, 1))
         {
            Progress.removeItem(0, 1);
            // The first skill picks state 1 instead of 0 while actors[1] is active.
            if (!GameState.actors[1].status[3])
            {

               this.changeMode(7, 0);
            }
            else
            {
               this.changeMode(7, 1);
            }
            this.checkTimer(0);
            return;
         }
      }

      if (Controls.skill2Pressed(true))
      {
         if (Progress.hasItem(0, 0))
         {
            Progress.removeItem(0, 0);
            this.changeMode(7, 2);
            this.checkTimer(0);
            return;
         }
      }

      if (Controls.downPressed(false))
      {
         // The post-increment makes this true on the third consecutive tick with down held: counts
         // 0 and 1 only increase, and 2 passes.
         if (downPresses++ > 1)
         {
            this.setState(20, true);
            downPresses = 0;
            return;
         }
      }
      else if (downPresses != 0)
      {
         downPresses = 0;
      }

      if (((groundType == 4) || (groundType == 7) || (groundType == 8)) && (Controls.downPressed(true)))
      {
         if (this.isDoubleTapped())
         {
            // holdTimer becomes 3, or 4 on ground types 7 and 8. State 5 counts it down before
            // testing anything.
            holdTimer = 3;
            if ((groundType == 7) || (groundType == 8))
            {
               holdTimer++;
            }
            this.setState(4, true);
            steering = true;
            return;
         }
      }

      if (Controls.leftPressed(false))
      {
         // movePresses is shared by both directions and cleared only while the key for the faced
         // side is up. Holding a direction for three ticks starts the run in state 1, and before
         // that the key only turns the hero.
         if (movePresses++ > 1)
         {
            this.setState(1, true);
            movePresses = 0;
            return;
         }
         this.setFacingLeft(true);
      }
      else if (status[0])
      {
         movePresses = 0;
      }

      if (Controls.rightPressed(false))
      {
         if (movePresses++ > 1)		
         {
            this.setState(1, true);
            movePresses = 0;
            return;
         }
         this.setFacingLeft(false);
      }
      else if (!status[0])
      {
         movePresses = 0;
      }

      if (Controls.attackPressed(true))
      {
         this.changeMode(1, 0);
         // With actors[1] active, the attack also spawns effect (2, 2, 0). comboQueued is cleared
         // so the first swing starts with nothing queued.
         if (GameState.actors[1].status[3])
         {
            this.spawnEffect(owner, 2, 2, 0);
         }

         comboQueued = false;
         return;
      }

      tryDashInput();
   }

   private boolean tryDashInput()
   {
      // isDoubleTapped is evaluated only after the press test passes, so only those presses move
      // its timestamps. A success turns steering off, faces the pressed side and passes to
      // changeMode(3, 0).
      if (Controls.leftPressed(true) && this.isDoubleTapped())
      {
         steering = false;
         this.setFacingLeft(true);
         this.changeMode(3, 0);
         this.playEffect(owner, 7, 8, 1);

         return true;
      }
      else if (Controls.rightPressed(true) && this.isDoubleTapped())
      {
         steering = false;
         this.setFacingLeft(false);
         this.changeMode(3, 0);
         this.playEffect(owner, 7, 8, 1);

         return true;
      }

      return false;
   }

   private boolean isDoubleTapped()
   {
      // Shifts the stored time and records now(), then compares the gap to the previous recorded
      // press. Presses at 1000 and 1250 give 250 and count, while 1000 and 1400 give 400 and do
      // not. The timestamps are shared by every caller, including the down test in handleInput.
      prevTime = lastTime;
      lastTime = now();
      // two presses within 300 ms count as a double tap
      if ((lastTime - prevTime) <= 300)
      {
         return true;
      }
      return false;
   }

   private boolean tryJump(int state)
   {
      // The parameter state hides the field and is the target state: 2 from idle and run input, 6
      // from states 2 to 5. Only 6 plays the jump effect. A plain jump keeps steering on, while
      // the left and right jumps set facing and turn it off.
      if (Actor.isFrameSkipped()) return false;

      if (Controls.jumpPressed(true))
      {
         steering = true;
         this.setState(state, true);
         if (state == 6) {
            this.playEffect(owner, 7, 8, 0);
         }
         return true;
      }
      else if (Controls.jumpLeftPressed(true))
      {
         steering = false;
         this.setFacingLeft(true);
         this.setState(state, true);
         if (state == 6) 
         {
            this.playEffect(owner, 7, 8, 0);			
         }
         return true;
      }
      else if (Controls.jumpRightPressed(true))
      {
         steering = false;
         this.setFacingLeft(false);
         this.setState(state, true);
         if (state == 6)
         {
            this.playEffect(owner, 7, 8, 0);
         }

         return true;
      }

      // When no jump happens this tick, a steering actor loses its horizontal speed here. For
      // target 6, updateVelocity can then set it again from the held key.
      if (steering) velX = 0;

      if (state == 6) this.updateVelocity();

      return false;
   }

   private void updateVelocity()
   {
      // An attack press passes to changeMode(1, 9), with effect (2, 2, 9) when actors[1] is
      // active. Otherwise the held direction sets facing first, so the steering test below sees
      // the new side.
      if (Controls.attackPressed(true))
      {
         this.changeMode(1, 9);
         if (GameState.actors[1].status[3])
         {
            this.spawnEffect(owner, 2, 2, 9);
         }
      }
      else if (Controls.leftPressed(false))
      {
         this.setFacingLeft(true);
      }
      else if (Controls.rightPressed(false))
      {
         this.setFacingLeft(false);
      }

      // While steering, velX is 1536 (6 pixels per tick in 8.8), signed toward the faced side. It
      // holds only while that side's key is down and is 0 otherwise.
      if (steering)
      {
         if (status[0])
         {
            if (Controls.leftPressed(false))
            {
               velX = -1536;
            }
            else
            {
               velX = 0;
            }
         }
         else
         {
            if (Controls.rightPressed(false))
            {
               velX = 1536;
            }
            else
            {
               velX = 0;
            }
         }
      }
   }
}
