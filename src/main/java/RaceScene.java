/*
 * Loads and runs a 3D race level on the M3G API, and also draws the spinning player model for the
 * menu. loadStep must be called with steps 0 to 8 in order: step 0 opens one data stream, steps 1
 * to 4 read successive sections of it and then close it, and later steps build the road collision
 * mesh, the start path, the player and the menu camera. Each frame, update moves the player and
 * resolves it against the road faces, and render draws the backdrop, up to three sectors with
 * their props, the drifting effect meshes, the player and the HUD. Many Vector3 fields are shared
 * scratch buffers, so a method can overwrite values that its caller also uses.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class RaceScene {
   /**
    * Track world from resource "/24". Mesh i of the track is found in it by user ID 100 + i.
    */
   private World world;
   private Mesh[] meshes;
   private Sector[] sectors;
   /**
    * A pickupIndex of 1 or 2 marks a pickup. Bit 4096 marks it collected, and render skips any
    * prop whose value is 4096 or more.
    */
   private Prop[] props;
   /**
    * Cameras read in load step 4. selectCamera maps index n to paths[n - 1].
    */
   private GameCamera[] paths;
   private Player2 player;
   /**
    * Aim target for the start path camera, rebuilt on each refineTrackIndex call.
    */
   private Point3 tmpPoint = new Point3();
   private Image backdropImage;
   private World effectsWorld;
   private Graphics3D graphics3D;
   private GameCamera startPath;
   private GameCamera currentPath;
   private CollisionMesh roadMap;
   private Background background;
   /**
    * First sector drawn and checked for pickups. It is kept near the start path camera by render
    * and placeOnTrack.
    */
   private int sectorIndex;
   /**
    * Vertex index on startPath. updateTrackFrame takes the track direction from it.
    */
   private int segmentIndex;
   /**
    * Face code returned by the latest intersectFace call. Render draws the overlay mesh while it
    * is 1.
    */
   private int zone;
   private Vector3 newPos = new Vector3();
   private Vector3 oldPos = new Vector3();
   private Vector3 nearestPoint = new Vector3();
   private Vector3 surfaceNormal = new Vector3();
   private Vector3 tempVecB = new Vector3();
   private Vector3 tempVecC = new Vector3();
   private Vector3 trackSample = new Vector3();
   private Vector3 tempVecD = new Vector3();
   /**
    * Open from the end of step 0 until step 4 closes it, or until a load error closes it.
    */
   private DataInputStream dataStream;
   private Checkpoint[] checkpoints;
   /**
    * x, y, z triples read as shorts in step 4. placeOnTrack indexes them by triple.
    */
   private float[] trackPoints;
   private GameCamera menuPath;
   private Transform menuTransform;
   /**
    * Menu spin in degrees, kept within 0 to 360 by updateMenu.
    */
   private float spinAngle;
   /**
    * Menu slide distance, clamped to 0..200 by updateMenu.
    */
   private float scrollOffset;
   public Random random = new Random();
   /**
    * Cycles 0 to 9 and picks which effect mesh renderScene repositions this frame.
    */
   private int renderIndex;
   private CompositingMode alphaBlend = new CompositingMode();
   private CompositingMode replaceBlend = new CompositingMode();
   private PolygonMode polygonMode = new PolygonMode();
   private Material material = new Material();
   private Mesh[] spinningMeshes;
   private Mesh overlayMesh;
   private Mesh spriteMesh;
   private Mesh hudMesh;
   private CompositingMode spinBlend;
   private CompositingMode spriteBlend;
   private CompositingMode overlayBlend;
   private Transform hudCameraTransform;
   private Transform[] spinTransforms;
   private Transform hudTransform;
   private Camera hudCamera;
   /**
    * Row-major 4x4 matrix for Transform.set. It is allocated in initRenderables with element 15
    * set to 1, and renderScene overwrites the other entries that it uses.
    */
   private float[] transformMatrix;
   /**
    * Scale of each of the three sprites drawn by renderHud, in loop order.
    */
   private float[] spriteScales = new float[]{0.001F, 0.002F, 0.004F};
   /**
    * Set by drawBackground from the camera's heading and pitch, then read by renderHud in the same
    * frame.
    */
   private float hudOffsetX;
   private float hudOffsetY;

   public RaceScene() {
      // Graphics3D is a singleton, so lights left by other code using it are cleared here.
      this.graphics3D = Graphics3D.getInstance();
      this.graphics3D.resetLights();
   }

   /**
    * Returns 1 when more steps follow, 0 after step 8 and -1 on failure. Step numbers above 8 also
    * return -1, because loadStage starts at -1 and no branch matches. Order matters: steps 1 to 4
    * read one stream in sequence, and step 7 needs the track points, start path and effects world.
    */
   public int loadStep(int step) {
      if(step == 0) {
         try {
            this.backdropImage = ResourceLoader.loadImage(7, "r");
            this.background = new Background();
            // Colour clearing is off, so a clear with this Background resets only depth and keeps
            // the 2D backdrop drawn before it.
            this.background.setColorClearEnable(false);
            this.background.setDepthClearEnable(true);
            // Loader.load returns every root object. Only the first World is kept, and world stays
            // null if none is found.
            Object3D[] objects = Loader.load("/24");

            for(int i = 0; i < objects.length; ++i) {
               if(objects[i] instanceof World) {
                  this.world = (World)objects[i];
                  break;
               }
            }

            Object3D[] objects2 = Loader.load("/26");

            for(int i = 0; i < objects2.length; ++i) {
               if(objects2[i] instanceof World) {
                  this.effectsWorld = (World)objects2[i];
                  break;
               }
            }

            // Steps 1 to 4 read this stream through loadStage.
            this.dataStream = ResourceLoader.openStream(23 | 0x80000000, "r");
            return 1;
         } catch (Exception e) {
            return -1;
         }
      } else {
         return this.loadStage(step, this.dataStream);
      }
   }

   /**
    * Only the branch whose number equals step runs. On any exception the shared stream is closed
    * and nulled, and -1 is returned.
    */
   private int loadStage(int step, DataInputStream dataInputStream) {
      int returnCode = -1;

      try {
         if(step == 1) {
            // These PolygonMode and CompositingMode objects are shared by every track appearance,
            // so a later change to them changes all track meshes at once.
            this.polygonMode.setPerspectiveCorrectionEnable(false);
            this.polygonMode.setWinding(PolygonMode.WINDING_CCW);
            this.polygonMode.setCulling(PolygonMode.CULL_BACK);
            this.polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
            this.alphaBlend.setBlending(CompositingMode.ALPHA);
            this.replaceBlend.setBlending(CompositingMode.REPLACE);
            this.material.setColor(1024, -5592406);
            this.material.setColor(2048, -1181700);
            this.material.setColor(4096, -1181700);
            // Mesh i gets world user ID 100 + i. For example, a count of 40 looks up IDs 100 to
            // 139.
            short meshCount = dataInputStream.readShort();
            this.meshes = new Mesh[meshCount];

            for(int i = 0; i < meshCount; ++i) {
               int id = i + 100;
               Mesh mesh = (Mesh)this.world.find(id);
               this.meshes[i] = mesh;
               if(mesh != null) {
                  // The five listed IDs get alpha blending. Every other track mesh draws opaque
                  // with REPLACE.
                  if(id != 120 && id != 122 && id != 130 && id != 129 && id != 125) {
                     for(int j = 0; j < mesh.getSubmeshCount(); ++j) {
                        Appearance app = mesh.getAppearance(j);
                        if(app.getUserID() == 666) {
                           ;
                        }

                        app.setCompositingMode(this.replaceBlend);
                        app.setPolygonMode(this.polygonMode);
                        Texture2D texture = app.getTexture(0);
                        if(texture != null) {
                           texture.setBlending(Texture2D.FUNC_REPLACE);
                        }
                     }
                  } else {
                     for(int j = 0; j < mesh.getSubmeshCount(); ++j) {
                        Appearance app = mesh.getAppearance(j);
                        app.setCompositingMode(this.alphaBlend);
                        app.setPolygonMode(this.polygonMode);
                        app.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
                     }
                  }
               } else {
                  // The slot in meshes stays null for this index.
                  System.out.println("Mesh with ID " + id + " not found");
               }
            }

            returnCode = 1;
         }

         if(step == 2) {
            // Step 2: the sector table, each entry reading its own fields from the stream.
            short sectorCount = dataInputStream.readShort();
            this.sectors = new Sector[sectorCount];

            for(int i = 0; i < sectorCount; ++i) {
               this.sectors[i] = new Sector();
               this.sectors[i].read(dataInputStream);
            }

            returnCode = 1;
         }

         if(step == 3) {
            short propCount = dataInputStream.readShort();
            this.props = new Prop[propCount];

            for(int i = 0; i < propCount; ++i) {
               this.props[i] = new Prop();
               // Each prop reads its transform and then one signed byte that becomes its pickup
               // code.
               this.props[i].readTransform(dataInputStream);
               this.props[i].pickupIndex = dataInputStream.readByte();
            }

            returnCode = 1;
         }

         if(step == 4) {
            short pathCount = dataInputStream.readShort();
            this.paths = new GameCamera[pathCount];

            int i;
            for(i = 0; i < pathCount; ++i) {
               this.paths[i] = new GameCamera();
               this.paths[i].readState(dataInputStream);
               this.paths[i].setProjection(150.0F, 2500.0F, 45.0F);
            }

            short checkpointCount = dataInputStream.readShort();
            this.checkpoints = new Checkpoint[checkpointCount];

            for(i = 0; i < checkpointCount; ++i) {
               this.checkpoints[i] = new Checkpoint(dataInputStream);
            }

            short pointCount = dataInputStream.readShort();
            // For example, 50 points give 150 floats, filled in x, y, z order.
            this.trackPoints = new float[pointCount * 3];
            i = 0;

            while(i < pointCount * 3) {
               this.trackPoints[i++] = dataInputStream.readShort();
               this.trackPoints[i++] = dataInputStream.readShort();
               this.trackPoints[i++] = dataInputStream.readShort();
            }

            // The stream is nulled after closing, so the error handler will not close it again.
            dataInputStream.close();
            this.dataStream = null;
            returnCode = 1;
         }

         if(step == 5) {
            this.roadMap = new CollisionMesh();
            this.roadMap.load();
            returnCode = 1;
         }

         if(step == 6) {
            this.startPath = new GameCamera();
            // The start path's vertices come from a separate resource, not from the shared stream.
            DataInputStream stream = ResourceLoader.openStream(29 | 0x80000000, "r");
            this.startPath.readVertices(stream);
            this.startPath.setProjection(150.0F, 2500.0F, 45.0F);
            returnCode = 1;
         }

         if(step == 7) {
            this.player = new Player2(this);
            this.player.load();
            // Puts the player on the first track point. This needs trackPoints from step 4 and
            // startPath from step 6.
            this.placeOnTrack(0);
            this.initRenderables();
            returnCode = 1;
         }

         if(step == 8) {
            this.menuPath = new GameCamera();
            this.menuPath.setProjection(150.0F, 2500.0F, 45.0F);
            // The menu camera sits at (0, -400, 80) and looks toward (0, 100, 0) with z as up.
            this.menuPath.setPosition(0.0F, -400.0F, 80.0F);
            Point3 upVec = new Point3();
            upVec.setPosition(0.0F, 100.0F, 0.0F);
            this.menuPath.aimAt(upVec, 0.0F, 0.0F, 1.0F);
            this.menuTransform = new Transform();
            this.menuTransform.setIdentity();
            // Returns 0 to tell loadStep's caller that loading is complete.
            returnCode = 0;
         }
      } catch (Exception e) {
         returnCode = -1;

         try {
            if(this.dataStream != null) {
               this.dataStream.close();
            }
         } catch (Exception closeError) {
            ;
         }

         this.dataStream = null;
      }

      return returnCode;
   }

   /**
    * Masking with 4095 clears the collected bit 4096 and any higher bits, so every prop listed in
    * a sector is drawn and can be picked up again. Props listed in no sector are untouched.
    */
   public void clearHitFlags() {
      for(int i = 0; i < this.sectors.length; ++i) {
         Sector sector = this.sectors[i];
         int count = sector.propCount;
         int[] indices = sector.propIndices;

         for(int j = 0; j < count; ++j) {
            int index = indices[j];
            this.props[index].pickupIndex &= 4095;
         }
      }

   }

   /**
    * Index 0 selects the start path; any other index n selects paths[n - 1], so 3 gives paths[2].
    * The chosen camera is also set on Graphics3D.
    */
   public void selectCamera(int index) {
      if(index == 0) {
         this.currentPath = this.startPath;
      } else {
         this.currentPath = this.paths[index - 1];
      }

      this.graphics3D.setCamera(this.currentPath.getCamera(), this.currentPath.getTransform());
   }

   public Player2 getPlayer() {
      return this.player;
   }

   /**
    * The mask gives a value from 0 to maxValue only when maxValue is one less than a power of two.
    * For example, 2047 yields 0..2047, non-negative even when nextInt is negative.
    */
   public int nextRandom(int maxValue) {
      return this.random.nextInt() & maxValue;
   }

   /**
    * The player's position is captured before and after player.update. The earlier value is what
    * player.land restores when the new position falls through the road or rail surfaces.
    */
   public void update(int deltaTime) {
      // Milliseconds to seconds. For example, 40 becomes 0.04.
      float deltaSeconds = (float)deltaTime / 1000.0F;
      LevelTracker.tick(deltaTime);
      this.player.getPosition(this.oldPos);
      this.player.update(deltaSeconds);
      this.player.getPosition(this.newPos);
      boolean stateB = false;
      // In player states 4 and 5, any contact with a rail or box face below restores the old
      // position.
      if(this.player.getState() == 4 || this.player.getState() == 5) {
         stateB = true;
      }

      // The road is probed at the midpoint of the old and new positions. This catches a fast move
      // that jumps over a thin rail face between frames.
      this.trackSample.assign(this.oldPos);
      this.trackSample.add(this.newPos);
      this.trackSample.scale(0.5F);
      boolean rayHit = false;
      int nearestRayIdx = this.roadMap.findFaceAt(this.trackSample);
      if(nearestRayIdx != -1) {
         this.zone = this.roadMap.intersectFace(nearestRayIdx, this.nearestPoint, this.surfaceNormal);
         // Zones 20 to 29 are rail faces (rail index = zone - 20), 30 a box or wall. Being more
         // than 60 units below the face counts as having fallen through it.
         if(this.zone >= 20 && this.zone <= 30 && this.trackSample.vecZ < this.nearestPoint.vecZ - 60.0F) {
            this.player.land(this.oldPos);
         }
      }

      if(!rayHit) {
         // A second probe at the new position decides the collision response from the zone of the
         // face hit.
         int camIdx = this.roadMap.findFaceAt(this.newPos);
         if(camIdx != -1) {
            this.zone = this.roadMap.intersectFace(camIdx, this.nearestPoint, this.surfaceNormal);
            // For zone 1 within 20 units above the face, the player gets endFlying, onCollide with
            // the hit point and normal, and onTarget with the start path direction. Higher up it
            // gets stopFlying.
            if(this.zone == 1) {
               if(this.newPos.vecZ < this.nearestPoint.vecZ + 20.0F) {
                  this.player.endFlying();
                  this.player.onCollide(this.nearestPoint, this.surfaceNormal);
                  this.updateTrackFrame(this.tempVecB, this.tempVecC);
                  this.player.onTarget(this.tempVecB, this.tempVecC);
               } else {
                  this.player.stopFlying();
               }
            } else if(this.zone == 2) {
               this.player.stopFlying();
               if(this.newPos.vecZ < this.nearestPoint.vecZ) {
                  this.player.onHit(this.nearestPoint, this.surfaceNormal);
               }
            } else if(this.zone >= 30) {
               if(this.newPos.vecZ < this.nearestPoint.vecZ - 70.0F || stateB) {
                  this.player.land(this.oldPos);
               } else if(this.newPos.vecZ < this.nearestPoint.vecZ) {
                  this.player.startBoxSlide();
                  this.player.onCollide(this.nearestPoint, this.surfaceNormal);
               }
            } else if(this.zone >= 20) {
               if(this.newPos.vecZ < this.nearestPoint.vecZ - 60.0F || stateB) {
                  this.player.land(this.oldPos);
               } else if(this.newPos.vecZ < this.nearestPoint.vecZ) {
                  this.player.onCollide(this.nearestPoint, this.surfaceNormal);
                  this.player.startGrind(this.zone);
                  // The rail number selects the checkpoint. For example, zone 23 updates
                  // checkpoints[3].
                  this.checkpoints[this.zone - 20].update(this.nearestPoint, this.player.getTransform());
                  this.player.setPositionFrom(this.nearestPoint);
               }
            }
         }
      }

      // If neither probe found a face, nearestPoint still holds an earlier frame's value.
      this.player.setOffset(this.nearestPoint);
      // Pickups are checked only in the current sector and the one after it.
      this.checkPickups(this.sectorIndex);
   }

   /**
    * The nearest sector is halved and reduced by one to get a track point index. For example,
    * sector 9 gives point 3, and sectors 0 and 1 give -1, which placeOnTrack clamps to 0.
    */
   public void snapToNearest() {
      int sector = this.findNearestSector(this.player);
      this.placeOnTrack((sector >> 1) - 1);
   }

   /**
    * The index is clamped to a whole triple. With 10 points (length 30), index 12 gives 36,
    * clamped to 27, the last point. The player is put 100 units below that point, and oldPos is
    * set too, so the next update does not see a jump. A full search and a refinement then set
    * segmentIndex and aim the camera, and the player is launched along the track direction.
    */
   public void placeOnTrack(int index) {
      int pointIndex = index * 3;
      if(pointIndex < 0) {
         pointIndex = 0;
      } else if(pointIndex > this.trackPoints.length - 3) {
         pointIndex = this.trackPoints.length - 3;
      }

      this.player.setPosition(trackPoints[pointIndex], trackPoints[pointIndex + 1], trackPoints[pointIndex + 2] - 100.0F);
      this.oldPos.set(trackPoints[pointIndex], trackPoints[pointIndex + 1], trackPoints[pointIndex + 2] - 100.0F);
      this.segmentIndex = this.findNearestTrackIndex(this.startPath, this.player);
      this.segmentIndex = this.refineTrackIndex(this.startPath, this.player, this.segmentIndex);
      this.sectorIndex = this.findNearestSector(this.startPath);
      this.updateTrackFrame(this.tempVecB, this.tempVecC);
      this.player.launch(this.tempVecB);
   }

   /**
    * The direction runs from vertex segmentIndex to vertex segmentIndex + 3 and is normalized.
    * tmpVec keeps the first vertex.
    */
   private void updateTrackFrame(Vector3 outDirection, Vector3 tmpVec) {
      this.startPath.getVertex(this.segmentIndex, tmpVec);
      this.startPath.getVertex(this.segmentIndex + 3, outDirection);
      outDirection.subtract(tmpVec);
      outDirection.normalize();
   }

   /**
    * Skipped in player state 4. Type 1 is collected within 200 units (40000 is 200 squared) and
    * type 2 within 250 units (62500). Setting bit 4096 makes the code no longer equal 1 or 2, so
    * each pickup fires once until clearHitFlags.
    */
   private void checkPickups(int sectorIdx) {
      if(this.player.getState() != 4) {
         int next = sectorIdx + 2;
         if(next > this.sectors.length) {
            next = this.sectors.length;
         }

         for(int s = sectorIdx; s < next; ++s) {
            Sector sec = this.sectors[s];
            int count = sec.propCount;
            int[] indices = sec.propIndices;

            for(int i = 0; i < count; ++i) {
               int pi = indices[i];
               Prop prop = this.props[pi];
               if(prop.pickupIndex == 1) {
                  if(prop.distanceSquared(this.player) < 40000.0F) {
                     prop.pickupIndex |= 4096;
                     LevelTracker.handleEvent(16);
                     this.player.boostUp();
                  }
               } else if(prop.pickupIndex == 2 && prop.distanceSquared(this.player) < 62500.0F) {
                  prop.pickupIndex |= 4096;
                  LevelTracker.handleEvent(15);
                  this.player.resetBoost();
               }
            }
         }
      }

   }

   /**
    * True when the tracked sector is the second-to-last. For example, with 30 sectors it is true
    * at index 28.
    */
   public boolean isFinished() {
      return this.sectorIndex == this.sectors.length - 2;
   }

   /**
    * The backdrop is drawn with 2D calls before bindTarget. The 3D clear then resets only depth,
    * so the backdrop shows behind the track.
    */
   public void render(Graphics g) {
      this.selectCamera(0);
      this.drawBackground(g);
      this.graphics3D.bindTarget(g, true, 0);
      this.graphics3D.clear(this.background);
      if(this.currentPath == this.startPath) {
         // 2.5E7 is 5000 squared. Beyond that distance from the player, a full search re-finds the
         // segment and sector, and nearer than that only the local refinement runs.
         if(this.currentPath.distanceSquared(this.player) > 2.5E7F) {
            this.segmentIndex = this.findNearestTrackIndex(this.startPath, this.player);
            this.sectorIndex = this.findNearestSector(this.startPath);
         }

         this.segmentIndex = this.refineTrackIndex(this.startPath, this.player, this.segmentIndex);
         this.sectorIndex = this.findNearestSectorFrom(this.startPath, this.sectorIndex);
      }

      int end = this.sectorIndex + 3;
      if(end > this.sectors.length) {
         end = this.sectors.length;
      }

      int s;
      // Up to three sectors are drawn, from the farthest back to sectorIndex.
      for(s = end - 1; s >= this.sectorIndex; --s) {
         Sector sec = this.sectors[s];
         this.graphics3D.render(this.meshes[sec.getMeshIndex()], sec.getTransform());
         int count = sec.propCount;
         int[] indices = sec.propIndices;

         for(int i = 0; i < count; ++i) {
            int pi = indices[i];
            Prop prop = this.props[pi];
            // Collected props (bit 4096 set) are not drawn.
            if(prop.pickupIndex < 4096) {
               this.graphics3D.render(this.meshes[prop.getMeshIndex()], prop.getTransform());
            }
         }
      }

      this.renderScene(this.graphics3D, false);
      if(this.zone == 1) {
         this.graphics3D.render(this.overlayMesh, this.player.getMatrix());
      }

      this.graphics3D.render(this.player.rootGroup, this.player.getTransform());
      // The HUD is drawn last, with its own camera and offsets set by drawBackground this frame.
      this.renderHud(this.graphics3D, this.hudOffsetX, this.hudOffsetY);
      this.graphics3D.releaseTarget();
   }

   /**
    * One of the ten effect meshes per frame is placed at a random point around the subject: the
    * player, or the origin in the menu. x and y each range over -1024 to 1023, and z is 0 to 2047
    * above. Its axes are built from the unit direction between camera and subject and cross
    * products with world z, so it faces the camera. A mesh is repositioned every tenth frame.
    */
   private void renderScene(Graphics3D g, boolean inMenu) {
      if(inMenu) {
         this.trackSample.set(0.0F, 0.0F, 0.0F);
         this.menuPath.getPosition(this.tempVecD);
      } else {
         this.player.getPosition(this.trackSample);
         this.currentPath.getPosition(this.tempVecD);
      }

      // nextRandom(2047) gives 0..2047, so subtracting 1024 centres the spread on the subject.
      this.transformMatrix[3] = this.trackSample.vecX - 1024.0F + (float)this.nextRandom(2047);
      this.transformMatrix[7] = this.trackSample.vecY - 1024.0F + (float)this.nextRandom(2047);
      this.transformMatrix[11] = this.trackSample.vecZ + (float)this.nextRandom(2047);
      this.trackSample.subtract(this.tempVecD);
      this.trackSample.normalize();
      this.transformMatrix[1] = -this.trackSample.vecX;
      this.transformMatrix[5] = -this.trackSample.vecY;
      this.transformMatrix[9] = -this.trackSample.vecZ;
      this.tempVecD.set(0.0F, 0.0F, 1.0F);
      this.tempVecD.cross(this.trackSample);
      this.transformMatrix[0] = -this.tempVecD.vecX;
      this.transformMatrix[4] = -this.tempVecD.vecY;
      this.transformMatrix[8] = -this.tempVecD.vecZ;
      this.trackSample.cross(this.tempVecD);
      this.transformMatrix[2] = this.trackSample.vecX;
      this.transformMatrix[6] = this.trackSample.vecY;
      this.transformMatrix[10] = this.trackSample.vecZ;
      this.spinTransforms[this.renderIndex].set(this.transformMatrix);

      for(int i = 0; i < 10; ++i) {
         // Each frame all ten transforms move 20 units along their own z axis, so a mesh drifts
         // further the longer it goes without being repositioned.
         this.spinTransforms[i].postTranslate(0.0F, 0.0F, -20.0F);
         g.render(this.spinningMeshes[i], this.spinTransforms[i]);
      }

      ++this.renderIndex;
      if(this.renderIndex >= 10) {
         this.renderIndex = 0;
      }

   }

   /**
    * This is called from load step 7, so effectsWorld must already be loaded. The spinning meshes
    * cycle through world IDs 100 to 102 by index % 3. Any exception here is swallowed, and that
    * leaves later fields null.
    */
   private void initRenderables() {
      try {
         this.spinningMeshes = new Mesh[10];
         this.spinTransforms = new Transform[10];
         this.spinBlend = new CompositingMode();
         // The sprite and overlay modes ignore depth so that they draw on top of the scene.
         this.spinBlend.setBlending(CompositingMode.ALPHA_ADD);
         this.spriteBlend = new CompositingMode();
         this.spriteBlend.setBlending(CompositingMode.ALPHA_ADD);
         this.spriteBlend.setDepthTestEnable(false);
         this.spriteBlend.setDepthWriteEnable(false);
         this.overlayBlend = new CompositingMode();
         this.overlayBlend.setBlending(CompositingMode.ALPHA);
         this.overlayBlend.setDepthTestEnable(false);
         this.overlayBlend.setDepthWriteEnable(false);
         this.hudCamera = new Camera();
         this.hudTransform = new Transform();
         this.hudCameraTransform = new Transform();

         int meshIndex;
         int index;
         Object3D obj;
         Appearance app;
         Texture2D texture;
         for(index = 0; index < 10; ++index) {
            meshIndex = index % 3;
            this.spinTransforms[index] = new Transform();
            this.spinTransforms[index].setIdentity();
            this.spinTransforms[index].postTranslate((float)this.nextRandom(2047), (float)this.nextRandom(2047), (float)this.nextRandom(2047));
            obj = this.effectsWorld.find(meshIndex + 100);
            this.spinningMeshes[index] = (Mesh)obj;
            this.spinningMeshes[index].setTransform(this.spinTransforms[index]);
            app = ((Mesh)obj).getAppearance(0);
            app.setCompositingMode(this.spinBlend);
            texture = app.getTexture(0);
            if(texture != null) {
               texture.setBlending(Texture2D.FUNC_REPLACE);
            }
         }

         obj = this.effectsWorld.find(105);
         this.overlayMesh = (Mesh)obj;
         app = this.overlayMesh.getAppearance(0);
         app.setCompositingMode(this.overlayBlend);
         texture = app.getTexture(0);
         if(texture != null) {
            texture.setBlending(Texture2D.FUNC_REPLACE);
         }

         obj = this.effectsWorld.find(104);
         this.spriteMesh = (Mesh)obj;
         app = this.spriteMesh.getAppearance(0);
         app.setCompositingMode(this.spriteBlend);
         texture = app.getTexture(0);
         if(texture != null) {
            texture.setBlending(Texture2D.FUNC_REPLACE);
         }

         this.hudMesh = (Mesh)this.effectsWorld.find(103);
         this.transformMatrix = new float[16];
         this.transformMatrix[15] = 1.0F;
      } catch (Exception e) {
      }
   }

   /**
    * Offsets are scaled by 0.8, and nothing is drawn when the vertical result is beyond ±1.2. The
    * HUD mesh goes at the scaled offset. The three sprites sit at 0.3, -0.1 and -0.5 times it. For
    * example, offsetX 1.0 gives 0.8, and sprite x values of 0.24, -0.08 and -0.4.
    */
   public void renderHud(Graphics3D g, float offsetX, float offsetY) {
      float scaledX = offsetX * 0.8F;
      float scaledY = offsetY * 0.8F;
      if(scaledY > 1.2F || scaledY < -1.2F) {
         return;
      }

      float startFactor = 0.3F;
      Transform hudCamTransform = this.hudCameraTransform;
      g.setCamera(this.hudCamera, hudCamTransform);
      this.hudTransform.setIdentity();
      this.hudTransform.postTranslate(scaledX, scaledY, 1.0F);
      float scale = 0.003F;
      this.hudTransform.postScale(scale, scale, scale);
      g.render(this.hudMesh, this.hudTransform);

      for(int i = 0; i < 3; ++i) {
         this.hudTransform.setIdentity();
         this.hudTransform.postTranslate(scaledX * startFactor, scaledY * startFactor, 1.0F);
         float spriteScale = this.spriteScales[i];
         this.hudTransform.postScale(spriteScale, spriteScale, spriteScale);
         g.render(this.spriteMesh, this.hudTransform);
         startFactor -= 0.4F;
      }

   }

   /**
    * The model spins at 50 degrees per second. For example, 40 ms adds 2 degrees, with one wrap
    * when the total passes 360.
    */
   public void updateMenu(int deltaTime) {
      float seconds = (float)deltaTime / 1000.0F;
      this.spinAngle += seconds * 50.0F;
      if(this.spinAngle > 360.0F) {
         this.spinAngle -= 360.0F;
      }

      this.menuTransform.setIdentity();
      // It is translated first, then tipped 90 degrees about x, then spun about y, so the spin
      // happens about the tipped axis.
      this.menuTransform.postTranslate(scrollOffset + 80.0F, 0.0F, -50.0F);
      this.menuTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
      this.menuTransform.postRotate(this.spinAngle, 0.0F, 1.0F, 0.0F);
      // Menu screens 2 and 3 slide the model out at 200 units per second, up to 200. Any other
      // screen slides it back toward 0.
      int key = SettingsStore.screenNumber;
      if(key != 3 && key != 2) {
         this.scrollOffset -= seconds * 200.0F;
         if(this.scrollOffset < 0.0F) {
            this.scrollOffset = 0.0F;
         }
      } else {
         this.scrollOffset += seconds * 200.0F;
         if(this.scrollOffset > 200.0F) {
            this.scrollOffset = 200.0F;
         }
      }

   }

   /**
    * Only depth is cleared, so whatever is already in g stays behind the player model and the
    * effect meshes.
    */
   public void renderMenu(Graphics g) {
      this.graphics3D.bindTarget(g);
      this.graphics3D.clear(this.background);
      this.graphics3D.setCamera(this.menuPath.getCamera(), this.menuPath.getTransform());
      this.graphics3D.render(this.player.rootGroup, this.menuTransform);
      this.renderScene(this.graphics3D, true);
      this.graphics3D.releaseTarget();
   }

   /**
    * The horizon row is 80 plus 160 times the z of the camera's backward vector. Backward z 0.25
    * gives 120, and on a 320-high screen hudOffsetY is (320 - 120) / 160 = 1.25. The flattened
    * heading is turned into an angle of 0..256 per turn, which sets hudOffsetX and the tiling
    * start. Sky blue fills above the horizon, the backdrop tiles across it, and near-white fills
    * below.
    */
   private void drawBackground(Graphics g) {
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      g.setColor(0);
      this.currentPath.getBackward(this.tempVecB);
      int yOffset = 80 + (int)(this.tempVecB.vecZ * 160.0F);
      this.hudOffsetY = (float)(GameMIDlet.screenHeight - yOffset) / (float)(GameMIDlet.screenHeight >> 1);
      this.tempVecB.vecZ = 0.0F;
      this.tempVecB.normalize();
      this.tempVecC.set(1.0F, 0.0F, 0.0F);
      float cosAngle = this.tempVecB.dot(this.tempVecC);
      this.tempVecB.cross(this.tempVecC);
      int imgWidth = this.backdropImage.getWidth();
      int imgHeight = this.backdropImage.getHeight();
      int angle = (int)computeAngle(cosAngle, this.tempVecB);
      this.hudOffsetX = (float)angle / (float)(GameMIDlet.screenWidth >> 1);
      // The angle is taken modulo 128 and shifted left by a full image width when non-zero. For
      // example, angle 200 gives 72, so tiling starts at 72 - imgWidth and covers the left edge.
      int offset = angle & 127;
      if(offset > 0) {
         offset -= imgWidth;
      }

      if(yOffset > 0) {
         g.setColor(43, 136, 230);
         g.fillRect(0, 0, GameMIDlet.screenWidth, yOffset);
      }

      int i;
      for(i = offset; i < GameMIDlet.screenWidth; i += imgWidth) {
         g.drawImage(this.backdropImage, i, yOffset, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(253, 253, 253);
      i = yOffset + imgHeight;
      int bottomHeight = GameMIDlet.screenHeight - i;
      if(bottomHeight > 0) {
         g.fillRect(0, i, GameMIDlet.screenWidth, bottomHeight);
      }

   }

   /**
    * Maps arccos 0..π to 0..128 units and mirrors to 256 - angle when vec.z > 0. For example,
    * value 0 gives 64, or 192 when mirrored.
    */
   private float computeAngle(float value, Vector3 vec) {
      float angle = 128.0F * approxArcCos(value) / 3.1415927F;
      if(vec.vecZ > 0.0F) {
         angle = 256.0F - angle;
      }

      return angle;
   }

   // Series approximation; returns the angle (radians) whose cosine is x.
   private float approxArcCos(float x) {
      if(x < 1.0E-5F && x > -1.0E-5F) {
         x = 0.0F;
      }

      // Near ±1 a linear fit is used. For example, x = 0.9 gives 4.510268 × 0.1 ≈ 0.451 radians.
      if(x >= 0.9F) {
         return 4.510268F * (1.0F - x);
      } else if(x <= -0.9F) {
         return 3.1415927F - 4.510268F * (1.0F + x);
      } else {
         float x2 = x * x;
         if(x2 < 1.0E-5F && x2 > -1.0E-5F) {
            x2 = 0.0F;
         }

         float x3 = x * x2;
         if(x3 < 1.0E-5F && x3 > -1.0E-5F) {
            x3 = 0.0F;
         }

         // Despite the names, x4 holds x^5, x5 holds x^7 and so on up to x10 = x^17. The sum is
         // the odd-power arcsine series, and arccos is π/2 minus it. Powers below 1e-5 in size are
         // flushed to zero.
         float x4 = x2 * x3;
         if(x4 < 1.0E-5F && x4 > -1.0E-5F) {
            x4 = 0.0F;
         }

         float x5 = x2 * x4;
         if(x5 < 1.0E-5F && x5 > -1.0E-5F) {
            x5 = 0.0F;
         }

         float x6 = x2 * x5;
         if(x6 < 1.0E-5F && x6 > -1.0E-5F) {
            x6 = 0.0F;
         }

         float x7 = x2 * x6;
         if(x7 < 1.0E-5F && x7 > -1.0E-5F) {
            x7 = 0.0F;
         }

         float x8 = x2 * x7;
         if(x8 < 1.0E-5F && x8 > -1.0E-5F) {
            x8 = 0.0F;
         }

         float x9 = x2 * x8;
         if(x9 < 1.0E-5F && x9 > -1.0E-5F) {
            x9 = 0.0F;
         }

         float x10 = x2 * x9;
         if(x10 < 1.0E-5F && x10 > -1.0E-5F) {
            x10 = 0.0F;
         }

         float delta = x + 0.16666667F * x3 + 0.075F * x4 + 0.04464286F * x5 + 0.030381944F * x6 + 0.022372158F * x7 + 0.017352764F * x8 + 0.013964844F * x9 + 0.011551801F * x10;
         return 1.5707964F - delta;
      }
   }

   /**
    * Scans vertices startIndex - 5 to startIndex + 4 for the smallest XY distance, moving the
    * track camera onto each one. The player's projection parameter t on segment best to best + 1
    * is then computed. The returned index is best, capped at vertexCount - 20. The camera is
    * placed at vertex (index - 10) interpolated by t. It is aimed at a blend of 70 % player and 30
    * % vertex (index + 10) in x and y, and of 80 % player and 20 % that vertex lowered by 150 in
    * z.
    */
   private int refineTrackIndex(GameCamera track, Point3 referencePoint, int startIndex) {
      track.setPositionToVertex(startIndex);
      float bestDist = track.distanceSquaredXY(referencePoint);
      int bestIndex = startIndex;

      int end;
      for(end = startIndex - 5; end < startIndex + 5; ++end) {
         track.setPositionToVertex(end);
         float dist = track.distanceSquaredXY(referencePoint);
         if(dist < bestDist) {
            bestIndex = end;
            bestDist = dist;
         }
      }

      this.player.getPosition(this.trackSample);
      float px = this.trackSample.vecX;
      float py = this.trackSample.vecY;
      float pz = this.trackSample.vecZ;
      track.getVertex(bestIndex, this.trackSample);
      float x1 = this.trackSample.vecX;
      float y1 = this.trackSample.vecY;
      float z1 = this.trackSample.vecZ;
      track.getVertex(bestIndex + 1, this.trackSample);
      float x2 = this.trackSample.vecX;
      float y2 = this.trackSample.vecY;
      float z2 = this.trackSample.vecZ;
      float dx = x2 - x1;
      float dy = y2 - y1;
      float dz = z2 - z1;
      float numer = (px - x1) * dx + (py - y1) * dy + (pz - z1) * dz;
      float denom = dx * dx + dy * dy + dz * dz;
      // t is 0 at vertex bestIndex and 1 at the next vertex, and falls outside 0..1 when the
      // player is past either end.
      float t = numer / denom;
      end = bestIndex;
      if(bestIndex > track.getVertexCount() - 20) {
         end = track.getVertexCount() - 20;
      }

      track.getInterpolatedVertex(end - 10, t, this.trackSample);
      track.setPositionFrom(this.trackSample);
      track.getInterpolatedVertex(end + 10, t, this.tempVecD);
      float wFrom = 0.7F;
      float wTo = 0.3F;
      float wZFrom = 0.8F;
      float wZTo = 0.2F;
      float newX = wFrom * px + wTo * this.tempVecD.vecX;
      float newY = wFrom * py + wTo * this.tempVecD.vecY;
      float newZ = wZFrom * pz + wZTo * (this.tempVecD.vecZ - 150.0F);
      this.tmpPoint.setPosition(newX, newY, newZ);
      this.startPath.aimAt(this.tmpPoint, 0.0F, 0.0F, 1.0F);
      return end;
   }

   /**
    * Scans all vertices by XY distance and returns the first closest, or 0 when there are none.
    * The track camera is left on the last vertex.
    */
   private int findNearestTrackIndex(GameCamera track, Point3 target) {
      float minDist = Float.MAX_VALUE;
      int bestIdx = 0;

      for(int i = 0; i < track.getVertexCount(); ++i) {
         track.setPositionToVertex(i);
         float dist = track.distanceSquaredXY(target);
         if(dist < minDist) {
            bestIdx = i;
            minDist = dist;
         }
      }

      return bestIdx;
   }

   /**
    * Compares only index, index + 1 and index - 1, each clamped to the table, so the result moves
    * by at most one sector per call. On a tie the current index is kept, and next wins over prev.
    * The sector table must be non-empty and index in range.
    */
   private int findNearestSectorFrom(Point3 position, int index) {
      float bestDist = position.distanceSquaredXY(this.sectors[index]);
      int next = index + 1;
      if(next > this.sectors.length - 1) {
         next = this.sectors.length - 1;
      }

      float distNext = position.distanceSquaredXY(this.sectors[next]);
      int prev = index - 1;
      if(prev < 0) {
         prev = 0;
      }

      float distPrev = position.distanceSquaredXY(this.sectors[prev]);
      int best = index;
      if(distNext < bestDist) {
         best = next;
         bestDist = distNext;
      }

      if(distPrev < bestDist) {
         best = prev;
      }

      return best;
   }

   /**
    * A full linear scan over all sectors. The first sector with the smallest XY distance wins, and
    * 0 is returned for an empty table.
    */
   private int findNearestSector(Point3 position) {
      float minDist = Float.MAX_VALUE;
      int index = 0;

      for(int i = 0; i < this.sectors.length; ++i) {
         float dist = position.distanceSquaredXY(this.sectors[i]);
         if(dist < minDist) {
            minDist = dist;
            index = i;
         }
      }

      return index;
   }
}
