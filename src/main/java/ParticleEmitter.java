/*
 * Drives a timed particle effect attached to an actor. init binds the host, pattern and context,
 * setRange picks a random draw offset, and begin is called once per tick to advance a frame, age
 * the particles already alive and spawn the frame's new ones. Locally kept particles sit in two
 * singly linked lists sorted by layer, and drawShadow paints both at the emitter position plus
 * that offset. begin returns 0 when the effect has run out and 1 otherwise. reset hands every
 * particle back to the Particle pool and clears the fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * This emitter steps through the frames of a pattern. It spawns particles from each frame into two
 * lists, split by layer, or hands them to the game to place.
 */
public final class ParticleEmitter extends MapObject {
   public byte flags;
   private Pattern pattern;
   public ParticleEmitter child;
   /**
    * Low four bits of a particle's layer at or above this value send it to list 1 instead of list
    * 0; the value is shared by every emitter.
    */
   public static byte splitLevel = 7;
   /**
    * Starts at -1 so that the first forward or loop step lands on frame 0.
    */
   private int patternIndex = -1;
   /**
    * Ticks that begin waits out before stepping frames, set from init's delay.
    */
   private int pauseTicks = 0;
   /**
    * In loop mode this counts passes, with 0 meaning endless: 3 ends the effect when the third
    * pass runs past the last frame. In repeat mode each tick uses up one count and replays the
    * frame at patternIndex without advancing it.
    */
   public int repeatCount = 0;
   public int mode = 0;
   public static byte MODE_FORWARD = 0;
   private static byte MODE_REPEAT = 1;
   public static byte MODE_LOOP = 2;
   /**
    * Heads of the two layer-sorted lists: index 0 holds layers below splitLevel, index 1 holds the
    * rest.
    */
   private Particle[] particleLists = new Particle[2];
   private MapObject host;
   private Context context;
   /**
    * baseX/baseY and spreads rangeX/rangeY are the inputs; offsetX/offsetY hold the current pick,
    * which paintList adds to every particle.
    */
   private byte baseX;
   private byte baseY;
   private byte rangeX;
   private byte rangeY;
   private short offsetX;
   private short offsetY;

   public ParticleEmitter() {
      this.group = 4;
   }

   /**
    * The game reference is taken from the host here, so actor cannot be null in this call, even
    * though begin's type-5 branch checks for a null host.
    */
   public final void init(Actor actor, Pattern source, Context ctx, int delay) {
      this.host = actor;
      this.pattern = source;
      this.context = ctx;
      this.game = this.host.game;
      this.pauseTicks = delay;
   }

   // Inserts the particle into the list, kept sorted by layer
   private void addParticle(int list, Particle particle) {
      try {
         Particle current;
         if((current = this.particleLists[list]) == null) {
            this.particleLists[list] = particle;
         } else {
            Particle previous = null;

            while(current != null) {
               // The new particle goes before the first particle whose layer is at least its own,
               // so among equal layers the newest comes first. For example, inserting layer 5 into
               // 2,5,5 gives 2,5(new),5,5.
               if((current.layer & 15) >= (particle.layer & 15)) {
                  if(previous == null) {
                     this.particleLists[list] = particle;
                     particle.next = current;
                     return;
                  }

                  previous.next = particle;
                  particle.next = current;
                  return;
               }

               previous = current;
               current = current.next;
            }

            // The walk ran off the end, meaning every existing layer is lower, so the particle is
            // appended.
            previous.next = particle;
         }
      } catch (Exception error) {
         ;
      }

   }

   public final void reset() {
      this.pattern = null;
      ParticleEmitter emitter = this;

      for(int list = 0; list < 2; ++list) {
         Particle following;
         for(Particle particle = emitter.particleLists[list]; particle != null; particle = following) {
            following = particle.next;
            particle.reset();
            Particle.recycle(particle);
         }

         emitter.particleLists[list] = null;
      }

      // Back to -1 so a reused emitter starts again from frame 0.
      this.patternIndex = -1;
      this.pauseTicks = 0;
      this.flags = 0;
      this.baseX = 0;
      this.baseY = 0;
      this.rangeX = 0;
      this.rangeY = 0;
      this.host = null;
      this.offsetX = 0;
      this.offsetY = 0;
      this.child = null;
      this.context = null;
   }

   /**
    * Each value is narrowed to a byte. A spread of 200 becomes -56, which computeOffsets treats as
    * no spread.
    */
   public final void setRange(int x, int y, int spreadX, int spreadY) {
      this.baseX = (byte)x;
      this.baseY = (byte)y;
      this.rangeX = (byte)spreadX;
      this.rangeY = (byte)spreadY;
      this.computeOffsets();
   }

   /**
    * With baseX 4 and rangeX 10, offsetX is 4 plus DataIO.randomBelow(10); a spread of 0 or less
    * uses the base alone. Loop mode calls this again at each restart, so every pass gets a fresh
    * offset.
    */
   private void computeOffsets() {
      if(this.rangeX > 0) {
         this.offsetX = (short)(this.baseX + DataIO.randomBelow(this.rangeX));
      } else {
         this.offsetX = this.baseX;
      }

      if(this.rangeY > 0) {
         this.offsetY = (short)(this.baseY + DataIO.randomBelow(this.rangeY));
      } else {
         this.offsetY = this.baseY;
      }

   }

   /**
    * While pauseTicks remains, a tick only counts down, so existing particles are neither aged nor
    * drawn forward during the delay.
    */
   public final byte begin() {
      if(this.pauseTicks > 0) {
         --this.pauseTicks;
         return 1;
      } else {
         // Forward mode plays each frame once and ends after the last one.
         if(this.mode == MODE_FORWARD) {
            ++this.patternIndex;
            if(this.patternIndex >= this.pattern.frameCount) {
               return 0;
            }
         } else if(this.mode == MODE_REPEAT) {
            if(this.repeatCount <= 0) {
               return 0;
            }

            --this.repeatCount;
         } else if(this.mode == MODE_LOOP) {
            ++this.patternIndex;
            if(this.patternIndex >= this.pattern.frameCount) {
               if(this.repeatCount > 0) {
                  if(this.repeatCount == 1) {
                     return 0;
                  }

                  --this.repeatCount;
               }

               this.patternIndex = 0;
               this.computeOffsets();
            }
         }

         // Each byte row of the frame is the init data for one new particle.
         byte[][] frame = this.pattern.frames[this.patternIndex];
         // Bit 0 of the frame flag marks the host actor as queued, but only when the host's kind
         // is 2 or 3.
         if((this.pattern.frameFlags[this.patternIndex] & 1) != 0 && (this.host.kind == 2 || this.host.kind == 3)) {
            ((Actor)this.host).queued = true;
         }

         // Drop particles that have finished
         for(int list = 0; list < 2; ++list) {
            // Every live particle is updated once per tick. Those whose update returns false are
            // unlinked, reset and pooled, with previous left in place so the chain stays intact.
            Particle particle = this.particleLists[list];
            Particle previous = null;

            Particle following;
            for(; particle != null; particle = following) {
               following = particle.next;
               if(!particle.update()) {
                  if(previous == null) {
                     this.particleLists[list] = following;
                  } else {
                     previous.next = following;
                  }

                  particle.reset();
                  Particle.recycle(particle);
               } else {
                  previous = particle;
               }
            }
         }

         for(byte[] data : frame) {
            Particle spawned;
            (spawned = (Particle)Particle.obtain((byte)5)).init(this, this.context, data);
            int spawnType;
            // Types 3 and 4 go to the game at fixed slots. Type 5 is converted to the game's
            // coordinates first, using the host's position if there is a host. Every other type
            // stays in this emitter's lists.
            if((spawnType = spawned.type & 15) != 2) {
               if(spawnType == 3) {
                  this.game.place(spawned, 0);
                  continue;
               }

               if(spawnType == 4) {
                  this.game.place(spawned, 1);
                  continue;
               }

               if(spawnType == 5) {
                  if(this.host == null) {
                     // This makes the particle relative to the game origin. With posX 100 and
                     // originX 40, a particle at x 3 ends up at 63.
                     spawned.x += this.posX - this.game.originX;
                     spawned.y += this.posY - this.game.originY;
                  } else {
                     spawned.x += this.host.posX - this.game.originX;
                     spawned.y += this.host.posY - this.game.originY;
                  }

                  this.game.place(spawned, 2);
                  continue;
               }
            }

            // Particles of type 2 and of types not routed to the game reach this point and are
            // filed by layer.
            if((spawned.layer & 15) < splitLevel) {
               this.addParticle(0, spawned);
            } else {
               this.addParticle(1, spawned);
            }
         }

         return 1;
      }
   }

   /**
    * The position is made screen-relative by subtracting the game's view offset. List 1 is painted
    * after list 0, so higher layers appear over lower ones.
    */
   public final void drawShadow(Graphics graphics) {
      int x = this.posX - this.game.offsetX;
      int y = this.posY - this.game.offsetY;
      this.paintList(graphics, 0, x, y);
      this.paintList(graphics, 1, x, y);
   }

   /**
    * Emitters paint everything in drawShadow; this pass and drawBody draw nothing.
    */
   public final void drawFocus(Graphics graphics) {
   }

   public final void drawBody(Graphics graphics) {
   }

   /**
    * Adds the random offset to the given point and draws the list in its stored order, lowest
    * layer first.
    */
   public final void paintList(Graphics graphics, int list, int x, int y) {
      x += this.offsetX;
      y += this.offsetY;

      for(Particle particle = this.particleLists[list]; particle != null; particle = particle.next) {
         particle.draw(graphics, x, y);
      }

   }
}
