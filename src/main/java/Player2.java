/*
 * Simulates the player's model: key handlers set pendingCommand or start trick clips, and
 * update(delta) steers, applies a constant downward pull plus any steer vector, moves the
 * position, rebuilds the orientation matrix and then advances the clip. advanceAnimation gives
 * each step to one handler chosen by state and clip, and those handlers write spinTransform, which
 * getTransform post-multiplies onto the base pose. Calls such as onCollide, onHit, land,
 * startGrind and startCrash rewrite position, velocity and state between updates. rootGroup exists
 * only after load succeeds, and update, saveState and restoreState dereference it. tmpVec and
 * tmpDelta2 are scratch vectors reused by many methods, so their contents never outlive a call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Player body driven by a state code (0 to 5) and an animation index (0 to 11) into
 * startFrames/endFrames. velocity is integrated each frame, and posX/posY/posZ
 * hold the world location.
 */
public class Player2 extends Point3 {

    /**
     * Codes seen here: 0 lets left and right rotate velocity and is entered by endFlying; 1 is set
     * by launch and stopFlying and is the only state where tricks start; 2 comes from startGrind,
     * 3 from startBoxSlide, 4 from startCrash and 5 from the three scripted clip starters.
     */
    private int state;
    /**
     * 0 none, 1 left, 2 right; set on press, cleared to 0 on release or by refreshAnimation.
     */
    private int pendingCommand;
    private int animIndex;
    /**
     * Clip time in the units passed to rootGroup.animate: frame n becomes n*1000/30, so frame 45
     * is 1500.
     */
    private float animFrame;
    /**
     * setAnim makes only clip 0 loop; the fall and land starters also set it.
     */
    private boolean loopAnim;
    /**
     * Smoothed copy of groundNormal that updateMatrix eases toward it and uses as the model's up
     * direction.
     */
    private Vector3 upAxis;
    /**
     * Surface normal supplied by onCollide and onHit; rotateAroundUp turns velocity about it and
     * normalizes it in place.
     */
    public Vector3 groundNormal;
    private Vector3 tmpOffset;
    private Vector3 tmpVec;
    private Vector3 tmpDelta2;
    private Vector3 targetPos;
    private Vector3 startPos;
    private Vector3 velocity;
    /**
     * Last velocity recorded outside a slow state 4 or 5, so the heading stays put when the body
     * nearly stops.
     */
    private Vector3 lastVelocity;
    /**
     * Set by onTarget; update scales it by delta in place before adding it, so it shrinks every
     * step: with delta 0.05 the first step adds 5% of it and the next 0.25%.
     */
    private Vector3 steer;
    private float maxSpeed;
    /**
     * Kept between 0 and 1; raises maxSpeed and decays by 0.1 per unit time in update.
     */
    public float boost = 0.0f;
    private Transform transform2;
    /**
     * Extra rotation for flips, spins, leans and falls, post-multiplied onto the base pose.
     */
    private Transform spinTransform;
    private Transform combinedTransform;
    private float spinAngle;
    /**
     * Rail balance, clamped to -100..100 in applySteer.
     */
    private int sway;
    private int swayTarget;
    /**
     * Time since swayTarget was last picked; a new target is drawn after 2 units.
     */
    private float swayTimer;
    private float crashTime;
    private RaceScene listener;
    /**
     * Clips 7 to 9 end only once this is true and the clip has run out.
     */
    private boolean trickReleased;
    private boolean reverseSpin;
    private float savedFrame;
    private int savedAnim;
    
    // m3g model
    public Group rootGroup;
    private World world;
    private boolean loaded = false;
    /**
     * Clip frame ranges indexed by animIndex; each start pairs with the end at the same index.
     */
    private float[] startFrames = {0, 45, 65, 250, 266, 341, 416, 85, 110, 135, 205, 160};
    private float[] endFrames = {45, 65, 85, 265, 340, 415, 490, 105, 130, 154, 250, 205};
    /**
     * Second row-major matrix built from negated basis axes in updateMatrix; its translation comes
     * only from setOffset and it is read through getMatrix.
     */
    private float[] matrix2;
    
    public Player2(RaceScene listener) {
        transform2 = new Transform();
        transform2.setIdentity();
        matrix2 = new float[16];
        // The bottom-right 1 keeps it a homogeneous transform; the rest of the bottom row stays 0.
        matrix2[15] = 1;
        tmpOffset = new Vector3();
        // Starts heading along +x at 700, the base maxSpeed.
        velocity = new Vector3(700.0f, 0, 0);
        lastVelocity = new Vector3(700.0f, 0, 0);
        steer = new Vector3(0, 0, 0);
        groundNormal = new Vector3(0, 0, 1);
        upAxis = new Vector3(0, 0, 1);
        tmpVec = new Vector3();
        tmpDelta2 = new Vector3();
        targetPos = new Vector3();
        startPos = new Vector3();
        spinTransform = new Transform();
        spinTransform.setIdentity();
        combinedTransform = new Transform();
        combinedTransform.setIdentity();
        maxSpeed = 700.0f;
        this.listener = listener;
        // A delta of 1 clamps the easing factor to 1, so upAxis snaps straight to groundNormal.
        updateMatrix(1);
    }
    
    /**
     * Takes the first World from the loaded file, finds the group with user ID 97 and rewrites
     * render settings beneath it. Any exception, including a null world when the file has no World
     * or a failed cast, is swallowed and leaves loaded false.
     */
    public void load() {
        try {
            Object3D[] objects;
            int i;
            objects = Loader.load("/25");
            for (i = 0; i < objects.length; ++i) {
                if (objects[i] instanceof World) {
                    world = (World) objects[i];
                    break;
                }
            }
            rootGroup = (Group) world.find(97);
            applyToReferences(rootGroup);
            loaded = true;
        } catch (Exception ex) {
        }
    }
    
    public boolean isLoaded() {
        return loaded;
    }
    
    /**
     * Depth-first walk over every object reachable through getReferences; the first call with null
     * only returns the count so the array can be sized. An object reached by several paths is
     * configured each time, which repeats the same fixed settings.
     */
    private void applyToReferences(Object3D object) {
        Object3D[] references;
        int count;
        int i;
        count = object.getReferences(null);
        if (count > 0) {
            references = new Object3D[count];
            object.getReferences(references);
            for (i = 0; i < count; ++i) {
                configureMaterial(references[i]);
                applyToReferences(references[i]);
            }
        }
    }
    
    /**
     * Forces flat, back-face-culled, counter-clockwise polygons without perspective correction,
     * and replace blending on textures and compositing modes; other object types are untouched.
     */
    private void configureMaterial(Object3D object) {
        if (object instanceof PolygonMode) {
            PolygonMode polygonMode = (PolygonMode) object;
            polygonMode.setWinding(PolygonMode.WINDING_CCW);
            polygonMode.setCulling(PolygonMode.CULL_BACK);
            polygonMode.setShading(PolygonMode.SHADE_FLAT);
            polygonMode.setPerspectiveCorrectionEnable(false);
        }
        if (object instanceof Texture2D) {
            Texture2D texture = (Texture2D) object;
            texture.setBlending(Texture2D.FUNC_REPLACE);
        }
        if (object instanceof CompositingMode) {
            CompositingMode compositingMode = (CompositingMode) object;
            compositingMode.setBlending(CompositingMode.REPLACE);
        }
    }

    /**
     * Branches are tested in order and the first match wins, so a press whose action is LEFT
     * steers left whatever its key code. Keys 1, 2, 3, 7 and 9 start clips 7 to 11.
     */
    public void onKeyPressed(int key, int action) {
        if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            setCommand(1);
        } else if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            bounce();
        } else if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            setCommand(2);
        } else if (key == Canvas.KEY_NUM1) {
            startTrick(7);
        } else if (key == Canvas.KEY_NUM2) {
            startTrick(8);
        } else if (key == Canvas.KEY_NUM3) {
            startTrick(9);
        } else if (key == Canvas.KEY_NUM7) {
            startTrick(10);
        } else if (key == Canvas.KEY_NUM9) {
            startTrick(11);
        }
    }

    /**
     * Releasing 1 to 3 is noted, so animations 7 to 9 can finish. Keys 7 and 9 have no release
     * action.
     */
    public void onKeyReleased(int key, int action) {
        if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            setCommand(0);
        } else if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            setCommand(0);
        } else if (key == Canvas.KEY_NUM1) {
            releaseTrick();
        } else if (key == Canvas.KEY_NUM2) {
            releaseTrick();
        } else if (key == Canvas.KEY_NUM3) {
            releaseTrick();
        }
    }
    
    /**
     * Drops any held steering and lets a held trick clip finish, so a launch or restore does not
     * assume keys are still down.
     */
    public void refreshAnimation() {
        if (pendingCommand != 0) {
            setCommand(0);
        }
        if (animIndex == 7 || animIndex == 8 || animIndex == 9) {
            releaseTrick();
        }
    }
    
    /**
     * The command is always stored for update's steering, but the clip only changes in state 0
     * while a base clip 0 to 2 plays; left and right also report events 1 and 2.
     */
    public void setCommand(int command) {
        pendingCommand = command;
        if (animIndex <= 2 && state == 0) {
            if (pendingCommand == 1) {
                setAnim(1);
                LevelTracker.handleEvent(1);
            } else if (pendingCommand == 2) {
                setAnim(2);
                LevelTracker.handleEvent(2);
            } else if (pendingCommand == 0) {
                setAnim(0);
            }
        }
    }
    
    /**
     * Order matters: maxSpeed reads boost before it decays, steering rotates velocity before
     * gravity and steer are added, and the position moves before updateMatrix derives the heading
     * from the new velocity.
     */
    public synchronized void update(float delta) {
        // Boost 0.5 gives 900; boost 1 gives 1100.
        maxSpeed = 700.0f + (400 * boost);
        if (state == 0) {
            if (pendingCommand == 1) {
                // With delta 0.05 the amount is -50, which rotateAroundUp turns into 50*2π/4096,
                // about 0.077 rad or 4.4 degrees per step.
                rotateAroundUp(-1000 * delta);
            } else if (pendingCommand == 2) {
                rotateAroundUp(1000 * delta);
            }
        } else if (state == 2) {
            // On a rail the command feeds sway instead of turning.
            applySteer(pendingCommand, delta);
        }
        boost -= 0.1f * delta;
        if (boost < 0) {
            boost = 0;
        }
        tmpVec.set(0, 0, 700.0f);
        tmpVec.scale(delta);
        // Constant downward acceleration: each unit of time removes 700 from the vertical speed.
        velocity.subtract(tmpVec);
        steer.scale(delta);
        velocity.add(steer);
        // The world position advances by velocity*delta.
        tmpVec.assign(velocity);
        tmpVec.scale(delta);
        tmpDelta2.set(posX, posY, posZ);
        tmpDelta2.add(tmpVec);
        posX = tmpDelta2.vecX;
        posY = tmpDelta2.vecY;
        posZ = tmpDelta2.vecZ;
        matrixValid = false;
        updateMatrix(delta);
        advanceAnimation(delta);
    }
    
    /**
     * The pose for the current time is applied before time advances, so the model shows the
     * previous step's time. Handlers go by priority: state 5, then trick clips 7 to 9 in any
     * state, flips 10 and 11, crash, rail lean, and finally the base clips.
     */
    private void advanceAnimation(float delta) {
        rootGroup.animate((int) animFrame);
        float endFrame = endFrames[animIndex] * 1000.0f / 30.0f;
        // 25 frames per unit delta; delta 0.04 advances one frame, about 33.3 units of clip time.
        animFrame += delta * 25.0f * 1000.0f / 30.0f;
        // end of animation
        boolean ended = false;
        // A looping clip wraps to its start; otherwise time holds one unit short of the end and
        // ended is reported.
        if (animFrame > endFrame - 1) {
            if (loopAnim) {
                animFrame = startFrames[animIndex] * 1000.0f / 30.0f;
            } else {
                animFrame = endFrame - 1;
                ended = true;
            }
        }
        if (state == 5) {
            hold(delta);
        } else if (animIndex >= 7 && animIndex <= 9) {
            checkAnimEnd(ended);
        } else if (animIndex == 10) {
            spinAroundX(delta);
        } else if (animIndex == 11) {
            spinAroundY(delta);
        } else if (state == 4) {
            fallOver(delta);
        } else if (state == 2) {
            tilt(delta);
        } else if (animIndex <= 2) {
            settle(delta);
        }
    }
    
    /**
     * Flip about x at 252 degrees per unit time, so a full turn takes about 1.43 units; past 360
     * resetSpin returns to clip 0.
     */
    private void spinAroundX(float delta) {
        spinAngle += delta * 252;
        spinTransform.setIdentity();
        spinTransform.postRotate(-spinAngle, 1, 0, 0);
        if (spinAngle > 360) {
            resetSpin();
        }
    }
    
    /**
     * One full turn per unit time about y.
     */
    private void spinAroundY(float delta) {
        spinAngle += delta * 360;
        spinTransform.setIdentity();
        if (reverseSpin) {
            spinTransform.postRotate(-spinAngle, 0, 1, 0);
        } else {
            spinTransform.postRotate(spinAngle, 0, 1, 0);
        }
        if (spinAngle > 360) {
            resetSpin();
        }
    }
    
    private void checkAnimEnd(boolean ended) {
        if (trickReleased && ended) {
            resetSpin();
        }
    }
    
    /**
     * Horizontal speed is damped and the body rolls about z up to 90 degrees; the transform uses
     * the angle from before this step's increase.
     */
    private void fallOver(float delta) {
        drift(delta);
        spinTransform.setIdentity();
        spinTransform.postRotate(spinAngle, 0, 0, 1);
        spinAngle += delta * 360;
        if (spinAngle > 90) {
            spinAngle = 90;
        }
        crashTime += delta;
        // After 2 units of crash time, snapToNearest is called on every frame.
        if (crashTime > 2) {
            listener.snapToNearest();
        }
    }
    
    /**
     * Rail lean about y, growing at 360 degrees per unit time up to 45.
     */
    private void tilt(float delta) {
        spinAngle += delta * 360;
        if (spinAngle > 45) {
            spinAngle = 45;
        }
        spinTransform.setIdentity();
        spinTransform.postRotate(-spinAngle, 0, 1, 0);
    }
    
    /**
     * Unwinds a lean at 360 degrees per unit time; the angle can dip below zero by up to one step
     * before the next call zeroes it.
     */
    private void settle(float delta) {
        if (spinAngle > 0) {
            spinAngle -= delta * 360;
        } else {
            spinAngle = 0;
        }
        spinTransform.setIdentity();
        spinTransform.postRotate(-spinAngle, 0, 1, 0);
    }
    
    private void hold(float delta) {
        drift(delta);
    }
    
    /**
     * Removes fraction min(5*delta, 1) of the horizontal velocity and keeps vertical speed; with
     * delta 0.1 half the horizontal speed goes in one step.
     */
    private void drift(float delta) {
        tmpVec.assign(velocity);
        float step = delta * 5.0f;
        if (step > 1) {
            step = 1;
        }
        tmpVec.scale(-step);
        tmpVec.vecZ = 0;
        velocity.add(tmpVec);
    }

    @Override
    public Transform getTransform() {
        combinedTransform.set(super.getTransform());
        combinedTransform.postMultiply(spinTransform);
        return combinedTransform;
    }

    /**
     * Five calls from 0 reach full boost.
     */
    public void boostUp() {
        boost += 0.2f;
        if (boost > 1) {
            boost = 1;
        }
    }
    
    public void resetBoost() {
        boost = 1;
    }
    
    /**
     * Rodrigues rotation of velocity about groundNormal. Normalizing and rescaling keeps the speed.
     * The angle is -amount*2π/4096.
     */
    private void rotateAroundUp(float amount) {
        // 4096 units make one full turn.
        float angle = -amount * 6.2831855f / 4096;
        float calc1 = (float) Math.cos(angle);
        float calc2 = (float) Math.sin(angle);
        float calc3 = 1.0f - calc1;
        groundNormal.normalize();
        float vecX = groundNormal.vecX;
        float vecY = groundNormal.vecY;
        float vecZ = groundNormal.vecZ;
        // rotation matrix about groundNormal
        float m1 = (calc3 * vecX * vecX) + calc1;
        float m2 = (calc3 * vecX * vecY) - (calc2 * vecZ);
        float m3 = (calc3 * vecX * vecZ) + (calc2 * vecY);
        float m4 = (calc3 * vecX * vecY) + (calc2 * vecZ);
        float m5 = (calc3 * vecY * vecY) + calc1;
        float m6 = (calc3 * vecY * vecZ) - (calc2 * vecX);
        float m7 = (calc3 * vecX * vecZ) - (calc2 * vecY);
        float m8 = (calc3 * vecY * vecZ) + (calc2 * vecX);
        float m9 = (calc3 * vecZ * vecZ) + calc1;
        // Speed is saved before normalizing so the rotated unit vector can be scaled back to it.
        float len = velocity.length();
        velocity.normalize();
        vecX = velocity.vecX;
        vecY = velocity.vecY;
        vecZ = velocity.vecZ;
        velocity.set(m1 * vecX + m2 * vecY + m3 * vecZ,
            m4 * vecX + m5 * vecY + m6 * vecZ,
            m7 * vecX + m8 * vecY + m9 * vecZ);
        velocity.scale(len);
    }

    /**
     * Moves to the contact point, takes dir as the new normal, then strips velocity's component
     * along it.
     */
    public void onCollide(Vector3 matrixZ, Vector3 dir) {
        setPositionFrom(matrixZ);
        groundNormal.assign(dir);
        // pullBack removes the part of velocity along groundNormal exactly only when dir has unit
        // length.
        pullBack();
    }

    public void onHit(Vector3 matrixZ, Vector3 dir) {
        setPositionFrom(matrixZ);
        groundNormal.assign(dir);
        float length = velocity.length();
        tmpVec.assign(velocity);
        tmpVec.normalize();
        tmpDelta2.assign(upAxis);
        tmpDelta2.cross(tmpVec);
        tmpDelta2.normalize();
        // The new direction comes from tmpSide, as last set by updateMatrix, crossed with
        // groundNormal. The old speed is kept, then capped.
        velocity.assign(tmpSide);
        velocity.cross(groundNormal);
        velocity.normalize();
        velocity.scale(length);
        clampSpeed();
    }

    /**
     * These positions are kept for setAnim(11). steer is only set when startPos points along
     * velocity; otherwise it is cleared.
     */
    public void onTarget(Vector3 startPos, Vector3 targetPos) {
        this.startPos.assign(startPos);
        this.targetPos.assign(targetPos);
        // The parameter, not the field, is used: velocity (700,0,0) and startPos (0.5,0,0) give
        // dot 350, so steer becomes (350,0,0).
        float dot = startPos.dot(velocity);
        if (dot > 0) {
            steer.assign(velocity);
            steer.normalize();
            steer.scale(dot);
        } else {
            steer.set(0, 0, 0);
        }
    }

    /**
     * Adds the normal scaled by minus the normal part: normal (0,0,1) and velocity (700,0,-300)
     * give dot 300, leaving (700,0,0).
     */
    private void pullBack() {
        float dot = -groundNormal.dot(velocity);
        tmpVec.assign(groundNormal);
        tmpVec.normalize();
        tmpVec.scale(dot);
        velocity.add(tmpVec);
    }

    private void clampSpeed() {
        // The length is capped at maxSpeed and the direction is kept.
        float length = velocity.length();
        // Length 1000 with boost 0 becomes 700; a shorter vector keeps its length.
        if (length > maxSpeed) {
            length = maxSpeed;
        }
        velocity.normalize();
        velocity.scale(length);
    }

    public Vector3 getVelocity() {
        return velocity;
    }

    public int getState() {
        return state;
    }
    
    /**
     * Builds an orthonormal frame: tmpSide is up crossed with heading, tmpDelta is side crossed
     * with up (the heading flattened against up) and tmpDir works out to -upAxis. With up (0,0,1)
     * and velocity (1,0,0), side is (0,1,0) and tmpDelta (1,0,0). In row-major matrix, columns at
     * indices j, j+4, j+8, they become the x, y (so upAxis itself) and z axes; getTransform
     * supplies the translation.
     */
    private void updateMatrix(float delta) {
        // upAxis eases toward groundNormal by min(10*delta, 1). For example, delta 0.05 moves it
        // halfway.
        float calc = delta * 10;
        if (calc > 1) {
            calc = 1;
        }
        tmpOffset.assign(groundNormal);
        tmpOffset.subtract(upAxis);
        tmpOffset.scale(calc);
        upAxis.add(tmpOffset);
        upAxis.normalize();
        // In states 4 and 5, a short velocity is replaced by the direction stored in
        // lastVelocity.
        if ((state == 4 || state == 5) && velocity.length() < 200) {
            tmpVec.assign(lastVelocity);
        } else {
            lastVelocity.assign(velocity);
            tmpVec.assign(velocity);
        }
        tmpSide.assign(upAxis);
        tmpSide.cross(tmpVec);
        tmpSide.normalize();
        tmpDelta.assign(tmpSide);
        tmpDelta.cross(upAxis);
        tmpDir.assign(tmpSide);
        tmpDir.cross(tmpDelta);
        matrix[0] = tmpSide.vecX;
        matrix[4] = tmpSide.vecY;
        matrix[8] = tmpSide.vecZ;
        matrix[1] = -tmpDir.vecX;
        matrix[5] = -tmpDir.vecY;
        matrix[9] = -tmpDir.vecZ;
        matrix[2] = tmpDelta.vecX;
        matrix[6] = tmpDelta.vecY;
        matrix[10] = tmpDelta.vecZ;
        matrix2[0] = -tmpSide.vecX;
        matrix2[4] = -tmpSide.vecY;
        matrix2[8] = -tmpSide.vecZ;
        matrix2[1] = -tmpDelta.vecX;
        matrix2[5] = -tmpDelta.vecY;
        matrix2[9] = -tmpDelta.vecZ;
        matrix2[2] = -tmpDir.vecX;
        matrix2[6] = -tmpDir.vecY;
        matrix2[10] = -tmpDir.vecZ;
        matrixValid = false;
    }

    /**
     * Only matrix2's translation column changes; its rotation stays as updateMatrix left it.
     */
    public void setOffset(Vector3 offset) {
        matrix2[3] = offset.vecX;
        matrix2[7] = offset.vecY;
        matrix2[11] = offset.vecZ;
    }

    /**
     * Copies matrix2 into one shared Transform that changes on the next call.
     */
    public Transform getMatrix() {
        transform2.set(matrix2);
        return transform2;
    }

    public void startTrick(int command) {
        // Only from state 1 with a base animation. Clearing trickReleased keeps the trick running
        // until its key is released.
        if (state == 1 && animIndex <= 2) {
            trickReleased = false;
            // Trick numbers 7 to 11 double as clip indices and LevelTracker event codes.
            setAnim(command);
            LevelTracker.handleEvent(command);
        }
    }
    
    /**
     * Ignored during a crash so the crash clip and roll are not replaced.
     */
    public void resetSpin() {
        if (state != 4) {
            LevelTracker.finishTurn();
            spinAngle = 0;
            spinTransform.setIdentity();
            setAnim(0);
        }
    }

    public void releaseTrick() {
        trickReleased = true;
    }

    /**
     * Normalizes and scales the caller's vector in place and uses it as a 700-speed velocity; the
     * frame snaps to +z up via a delta of 1.
     */
    public void launch(Vector3 position) {
        state = 1;
        setAnim(0);
        groundNormal.set(0, 0, 1);
        upAxis.set(0, 0, 1);
        position.normalize();
        position.scale(700.0f);
        this.velocity.assign(position);
        lastVelocity.assign(position);
        updateMatrix(1);
        boost = 0;
        refreshAnimation();
    }

    /**
     * Fall uses clip 6 and land clip 5, both looping; idle uses clip 4 once and holds its last
     * frame.
     */
    public void startFallAnim() {
        state = 5;
        spinAngle = 0;
        spinTransform.setIdentity();
        animFrame = startFrames[6] * 1000.0f / 30.0f;
        animIndex = 6;
        loopAnim = true;
    }

    public void startLandAnim() {
        state = 5;
        spinAngle = 0;
        spinTransform.setIdentity();
        animFrame = startFrames[5] * 1000.0f / 30.0f;
        animIndex = 5;
        loopAnim = true;
    }

    public void startIdleAnim() {
        state = 5;
        spinAngle = 0;
        spinTransform.setIdentity();
        animIndex = 4;
        animFrame = startFrames[animIndex] * 1000.0f / 30.0f;
        loopAnim = false;
    }

    /**
     * Only states 0, 2 and 3 switch to 1; leaving a rail or box also reports a finished turn.
     */
    public void stopFlying() {
        if (state != 4 && state != 1 && state != 5) {
            if (state == 2 || state == 3) {
                LevelTracker.finishTurn();
            }
            state = 1;
        }
    }

    /**
     * Landing while clips 7 to 11 still play counts as a crash; otherwise tracking resets and
     * state returns to 0.
     */
    public void endFlying() {
        if (state == 1) {
            if (animIndex >= 7 && animIndex <= 11) {
                startCrash();
            } else {
                LevelTracker.resetTracking();
                state = 0;
            }
        }
    }

    /**
     * A running flip 10 is cancelled so its rotation does not carry into the slide.
     */
    public void startBoxSlide() {
        if (state != 3) {
            if (animIndex == 10) {
                spinAngle = 0;
                spinTransform.setIdentity();
                setAnim(0);
            }
            LevelTracker.handleEvent(13);
            state = 3;
        }
    }

    public void startGrind(int railZone) {
        if (state != 2) {
            if (animIndex == 10) {
                spinAngle = 0;
                spinTransform.setIdentity();
                setAnim(0);
            }
            LevelTracker.setTrack(railZone);
            LevelTracker.handleEvent(14);
            state = 2;
            sway = 0;
            // A 0 from nextRandom(1) starts the sway drifting toward -70, any other result toward
            // 70.
            if (listener.nextRandom(1) == 0) {
                swayTarget = -70;
            } else {
                swayTarget = 70;
            }
            swayTimer = 0;
        }
    }

    /**
     * Velocity (700,0,0) becomes (-490,0,0) before the crash starts; a body already in state 4
     * only moves.
     */
    public void land(Vector3 position) {
        setPositionFrom(position);
        if (state != 4) {
            this.velocity.scale(-0.7f);
            startCrash();
        }
    }

    /**
     * Ignored in states 4 and 5; otherwise plays clip 3 and clears spin, crash timer and boost.
     */
    public void startCrash() {
        if (state != 4 && state != 5) {
            LevelTracker.resetRound();
            setAnim(3);
            state = 4;
            spinTransform.setIdentity();
            spinAngle = 0;
            crashTime = 0;
            boost = 0;
        }
    }

    /**
     * Every clip change clears spin.
     */
    public void setAnim(int index) {
        spinAngle = 0;
        spinTransform.setIdentity();
        animFrame = startFrames[index] * 1000.0f / 30.0f;
        this.animIndex = index;
        this.loopAnim = (index == 0);
        if (this.animIndex == 11) {
            tmpVec.assign(startPos);
            tmpVec.vecZ = 0;
            float dx = posX - targetPos.vecX;
            float dy = posY - targetPos.vecY;
            tmpDelta2.set(dx, dy, 0);
            tmpVec.cross(tmpDelta2);
            // Sign of z in horizontal startPos crossed with the offset from targetPos to the
            // player: startPos (1,0,z) with offset (0,1) gives 1, so the spin reverses.
            if (tmpVec.vecZ > 0) {
                reverseSpin = true;
            } else {
                reverseSpin = false;
            }
        }
    }

    /**
     * stopFlying runs last so the state test below still sees the old state.
     */
    public void bounce() {
        if (state == 0 || state == 2
            || state == 3) {
            posZ += 20;
            matrixValid = false;
            if (state == 2) {
                tmpVec.set(0, 0, 500);
                velocity.add(tmpVec);
            } else {
                tmpVec.set(0, 0, 325);
                velocity.add(tmpVec);
            }
            stopFlying();
        }
    }
    
    /**
     * The target drift is cast to int each step, so with delta 0.01 its 0.7 truncates to 0, while
     * the key push of 200*delta is converted only after the subtraction.
     */
    private void applySteer(int command, float delta) {
        swayTimer += delta;
        if (swayTimer > 2) {
            swayTimer = 0;
            if (listener.nextRandom(1) == 0) {
                swayTarget = -70;
            } else {
                swayTarget = 70;
            }
        }
        sway += (int) (swayTarget * delta);
        if (command == 1) {
            sway -= 200 * delta;
        } else if (command == 2) {
            sway += 200 * delta;
        }

        // At either limit sway is pinned, velocity gets 20% of its horizontal perpendicular, e.g.
        // (700,0,z) gains (0,140,0), and the body bounces off the rail.
        if (sway < -100) {
            sway = -100;
            tmpVec.set(-velocity.vecY, velocity.vecX, 0);
            tmpVec.scale(0.2f);
            velocity.add(tmpVec);
            bounce();
        } else if (sway > 100) {
            sway = 100;
            tmpVec.set(velocity.vecY, -velocity.vecX, 0);
            tmpVec.scale(0.2f);
            velocity.add(tmpVec);
            bounce();
        }
    }

    public int getSway() {
        return sway;
    }

    /**
     * Parks the model at time 0 while keeping the clip and time for restoreState.
     */
    public void saveState() {
        savedFrame = animFrame;
        savedAnim = animIndex;
        rootGroup.animate(0);
    }

    /**
     * Reapplies the saved pose, then drops held input through refreshAnimation.
     */
    public void restoreState() {
        animFrame = savedFrame;
        animIndex = savedAnim;
        rootGroup.animate((int) animFrame);
        refreshAnimation();
    }
}
