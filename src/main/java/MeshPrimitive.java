/*
 * Builds and draws a batch of primitives for the micro3d Graphics3D API from flat int arrays of
 * vertices, normals, texture coordinates and colours. Three static factories fill those arrays for
 * a textured grid of quads, a single coloured quad and a point sprite, and pass them to the
 * constructor with a fixed render-flag word and a state-flag word. Each render call composes
 * camera, world and view transforms into the inherited layout matrix, then passes renderFlags OR
 * stateFlags and the arrays to renderPrimitives. The setters edit single bit groups in stateFlags,
 * and copy builds an instance with fresh arrays plus the inherited state.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class MeshPrimitive extends RenderNode {

   private int polygonCount;
   private int renderFlags;
   /**
    * Bit word ORed with renderFlags at draw time; 0x60 holds the render mode, 0x10 is set by
    * setFlushOnRender, and 0x3000 is tested by setTexture.
    */
   private int stateFlags;
   private int[] vertices;
   private int[] normals;
   /**
    * Never null after construction, but may be empty.
    */
   public int[] texCoords;
   private int[] colors;
   private Texture texture;


   /**
    * 用顶点数据和lightingMode生成一个新的对象
    * @param polygons
    * @param renderMode
    * @param lightingMode
    * @param vertices
    * @param normals
    * @param texCoords
    * @param colors
    * @param texture
    */
   public MeshPrimitive(int polygons, int renderMode, int lightingMode, int[] vertices, int[] normals, int[] texCoords, int[] colors, Texture texture) {
      this.polygonCount = polygons;
      this.renderFlags = renderMode;
      this.stateFlags = lightingMode;
      this.vertices = vertices;
      this.normals = normals;
      // Null normals, texCoords and colors become empty arrays so render can pass them straight
      // through; vertices is stored as given and may stay null.
      if(this.normals == null) {
         this.normals = new int[0];
      }

      this.texCoords = texCoords;
      if(this.texCoords == null) {
         this.texCoords = new int[0];
      }

      this.colors = colors;
      if(this.colors == null) {
         this.colors = new int[0];
      }

      this.texture = texture;
   }

   /**
    * 设置节点渲染模式
    *   内部：stateFlags的5-6位
    * @param mode
    */
   public final void setRenderMode(int mode) {
       // OR then XOR with 96 (0x60) clears bits 5 and 6 whatever they held: 0x70 becomes 0x70,
       // then 0x10. The mode is then ORed in unmasked.
       stateFlags |= 96;
       stateFlags ^= 96;
      this.stateFlags |= mode;
   }

   /**
    * 设置或清除stateFlags中的标志位
    *   内部：stateFlags的第4位（0x10）
    * @param enabled
    */
   public final void setFlushOnRender(boolean enabled) {
      if(enabled) {
         this.stateFlags |= 16;
      } else {
         // Same OR-then-XOR idiom, clearing 0x10 whether or not it was set.
         this.stateFlags |= 16;
         this.stateFlags ^= 16;
      }

   }

   /**
    * 对图元进行渲染
    *     需要设置此节点中图元的偏移和变换矩阵
    * @param master       3D图形上下文
    * @param owner        每个渲染节点对应（即renderer），这里是对应的载体（CameraView）
    * @param effect
    * @param x            渲染位置X
    * @param y            渲染位置Y
    */
   public final void render(Graphics3D master, RenderNode owner, Effect3D effect, int x, int y) {
      if(visible) {
         // The owner must be a CameraView, otherwise the cast throws ClassCastException.
         CameraView v = (CameraView)owner;
         FigureLayout layout = v.layout;
         AffineTrans t = layoutTransform;
         // The inherited matrix is only scratch space here: it is overwritten first by the camera
         // transform and then by the view transform, so its earlier contents are lost.
         AffineTrans tempTrans = this.matrix;
         effect.setTransparency(shaded);
         updateMatrices(transformData);
         v.copyCameraTransform(tempTrans);    //  应用CameraView的变换矩阵
         // t is the inherited transform and is overwritten on every call. The product of tempTrans
         // and worldTransform lands in t before the view transform is applied.
         t.mul(tempTrans, worldTransform);   //  camera matrix * world matrix
         // Final matrix is view × (camera × world); matrix products do not commute, so swapping
         // operands changes the result.
         v.copyViewTransform(tempTrans);
         t.mul(tempTrans, t);
         layout.setAffineTrans(t);
         master.renderPrimitives(
                 texture,                     //  texture
                 x,                           //  x
                 y,                           //  y
                 layout,                      //  layout
                 effect,                      //  effect
                 this.renderFlags | this.stateFlags,   //  Flags
                 this.polygonCount,           //  polygon count
                 this.vertices,               //  vertices
                 this.normals,                //  normal
                 this.texCoords,              //  texCoords
                 this.colors                  //  color
         );

         if(flushOnRender) {
            master.flush();
         }

      }
   }

   /**
    * 为此MeshPrimitive设置贴图（仅当stateFlags含贴图坐标标志位或renderFlags为点精灵时有效)
    * @param t 贴图
    * @return  是否设置贴图成功
    */
   public final boolean setTexture(Texture t) {
      // 12288 is 0x3000, and either bit passes; grid state 12800 (0x3200) and sprite state 4096
      // pass, while rect state 2048 fails and keeps its null texture. A null t is stored yet
      // returns false.
      if((this.stateFlags & 12288) != 0 || this.renderFlags == 83886080) {
         this.texture = t;
         return this.texture != null;
      } else {
         return false;
      }
   }

   public final Texture getTexture() {
      return this.texture;
   }

   /**
    * 实现RenderNode继承的copy.
    * @return
    */
   public final RenderNode copy() {
      // Arrays are duplicated so edits to the copy do not reach the original; the texture
      // reference is shared and a null vertices array stays null.
      int[] newVertices = null;
      int[] newNormals = null;
      int[] newTexCoords = null;
      int[] newColors = null;


      if(vertices != null) {
         newVertices = new int[vertices.length];

         System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
      }

      if(normals != null) {
         newNormals = new int[normals.length];

         System.arraycopy(normals, 0, newNormals, 0, normals.length);
      }

      if(texCoords != null) {
         newTexCoords = new int[texCoords.length];

         System.arraycopy(texCoords, 0, newTexCoords, 0, texCoords.length);
      }

      if(colors != null) {
         newColors = new int[colors.length];

         System.arraycopy(colors, 0, newColors, 0, colors.length);
      }

      MeshPrimitive mp = new MeshPrimitive(
              polygonCount,      //  polygonCount
              renderFlags,       // renderFlags
              stateFlags,        // stateFlags
              newVertices,       // newVertices
              newNormals,        // newNormals
              newTexCoords,      // newTexCoords
              newColors,         // newColors
              texture);          // texture
      // Inherited node state is handed over after construction.
      super.copyStateTo(mp);
      return mp;
   }

   /**
    * 生成一个贴图网格
    * @param texture
    * @param baseU     顶点X起始偏移
    * @param baseV     顶点Y起始偏移
    * @param xScale    贴图起始U
    * @param yScale    贴图起始V
    * @param texWidth  贴图区域宽
    * @param texHeight 贴图区域高
    * @param rows      X方向格数
    * @param cols      Y方向格数
    * @param zScale    模型宽
    * @param offset    模型高
    * @return
    */
   public static final MeshPrimitive createGrid(Texture texture, int baseU, int baseV, int xScale, int yScale, int texWidth, int texHeight, int rows, int cols, int zScale, int offset) {
      // One quad per cell: 12 ints of vertices (four corners of x, y, z), 8 ints of texture
      // coordinates (four u, v pairs) and 3 ints of normals, all left zero.
      int length = rows * cols;
      int renderFlags = 67108864;
      int[] vertices = new int[length * 12];
      int[] texCoords = new int[length * 8];
      int[] colors = null;
      int normals[] = new int[length * 3];
      int count = 0;
      int x = 0;
      int y = 0;
      int z = 0;
      // Cell size along the first axis is zScale divided by rows through FixedMath, and along the
      // third axis it is offset divided by cols.
      int xStep = FixedMath.div(zScale, FixedMath.fromInt(rows));
      int yStep = FixedMath.div(offset, FixedMath.fromInt(cols));
      int baseX = -baseU;
      int baseY = -baseV;
      // 先做整数除法再转为浮点
      final float xScaleStep = (float)(texWidth / rows);
      final float yScaleStep = (float)(texHeight / cols);
      float sU = (float)xScale;
      float sV = (float)yScale;
      x = 0;

      while(x < rows) {
         y = 0;

         // eV keeps the starting V so each outer pass restarts at yScale.
         float eV = sV;
         while(y < cols) {
            // 完成这些3D描述量的计算
            z = count++;
            int base = z * 12;      //  顶点坐标开始位置
            int i = z * 8;          //  贴图坐标开始位置
            // The second coordinate of every corner stays 0, so all quads lie in one plane; corner
            // order is (baseX, baseY), (baseX, baseY+yStep), (baseX+xStep, baseY+yStep),
            // (baseX+xStep, baseY).
            vertices[base + 0] = baseX;
            vertices[base + 2] = baseY;
            vertices[base + 3] = baseX;
            vertices[base + 5] = baseY + yStep;
            vertices[base + 6] = baseX + xStep;
            vertices[base + 8] = baseY + yStep;
            vertices[base + 9] = baseX + xStep;
            vertices[base + 11] = baseY;
            // UV corners follow the same order; subtracting 1 makes the far edge inclusive, so
            // with sU 0 and step 33 the first cell spans u 0..32 and the next 33..65.
            texCoords[i + 0] = (int)sU;
            texCoords[i + 1] = (int)sV;
            texCoords[i + 2] = (int)sU;
            texCoords[i + 3] = (int)(sV + (yScaleStep - 1.0F));
            texCoords[i + 4] = (int)(sU + (xScaleStep - 1.0F));
            texCoords[i + 5] = (int)(sV + (yScaleStep - 1.0F));
            texCoords[i + 6] = (int)(sU + (xScaleStep - 1.0F));
            texCoords[i + 7] = (int)sV;
            baseY += yStep;
            sV = sV + yScaleStep;
            ++y;
         }

         // V and the third coordinate restart for the next strip while the first coordinate and U
         // advance by one cell.
         sV = eV;
         baseY = -baseV;
         baseX += xStep;
         sU = sU + xScaleStep;
         ++x;
      }

      return new MeshPrimitive(length, renderFlags, 12800, vertices, normals, texCoords, colors, texture);
   }

   /**
    * 生成一个单色矩形
    * @param color    颜色
    * @param offsetX  X起始偏移
    * @param offsetY  Y起始偏移
    * @param width    宽
    * @param height   高
    * @return MeshPrimitive
    */
   public static final MeshPrimitive createRect(int color, int offsetX, int offsetY, int width, int height) {
      // One quad with the grid's corner order, shifted so the point (offsetX, offsetY) sits at the
      // origin, with a single colour entry and no normals or texture coordinates.
      int renderFlags = 67108864;
      int[] vertices = new int[12];
      int[] colors = new int[1];
      colors[0] = color;
      vertices[0] = -offsetX;
      vertices[2] = -offsetY;
      vertices[3] = -offsetX;
      vertices[5] = -offsetY + height;
      vertices[6] = -offsetX + width;
      vertices[8] = -offsetY + height;
      vertices[9] = -offsetX + width;
      vertices[11] = -offsetY;
      return new MeshPrimitive(1, renderFlags, 2048, vertices, null, null, colors, null);
   }

   public static final MeshPrimitive createSprite(Texture t, int texOrigin, int ignored, int width, int height) {
      // One point at the origin with normal (0, 0, 4096); renderFlags 83886080 lets setTexture
      // accept a texture whatever the state bits hold.
      int renderFlags = 83886080;
      int[] vertices = new int[3];
      int[] normals = new int[3];
      int[] texCoords = new int[8];
      int[] colors = new int[1];
      vertices[0] = 0;
      vertices[1] = 0;
      vertices[2] = 0;
      normals[0] = 0;
      normals[1] = 0;
      normals[2] = 4096;
      // Eight ints: half width, half height, 0, texOrigin twice, width, height, 0; width 32,
      // height 16, origin 0 give {16, 8, 0, 0, 0, 32, 16, 0}.
      texCoords[0] = width / 2;
      texCoords[1] = height / 2;
      texCoords[2] = 0;
      texCoords[3] = texOrigin;
      texCoords[4] = texOrigin;
      texCoords[5] = width;
      texCoords[6] = height;
      texCoords[7] = 0;
      colors[0] = 16777215;
      return new MeshPrimitive(1, renderFlags, 4096, vertices, normals, texCoords, colors, t) ;
   }



}
