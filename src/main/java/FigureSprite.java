/*
 * Draws a Micro3D figure as a scene node, optionally animated by an action table. Each render call
 * composes the camera's view and camera transforms with the node's world transform into the
 * camera's shared layout. When looping, it then advances the pose and draws the figure.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class FigureSprite
extends RenderNode
{
  private Figure figure;
  private ActionTable actionTable;
  private Texture[] textures;
  private int currentFrame;
  private int frameStep;
  private boolean looping;
  
  public FigureSprite(Figure figure, Texture texture, boolean loop)
  {
    this.figure = figure;
    looping = loop;
    if(texture != null)
    {
      textures = new Texture[1];
      textures[0] = texture;
      this.figure.setTexture(textures);
    }
  }

  public final void render(Graphics3D g3d, RenderNode projection, Effect3D eff, int x, int y)
  {
    if(visible == false) return;

    // projection must be a CameraView, or the cast throws ClassCastException; its single layout is
    // reused, so each sprite overwrites the layout's transform before drawing.
    CameraView camView = (CameraView)projection;
    FigureLayout layout = camView.layout;

    // Combine the camera, local and rotation transforms into the layout matrix
    AffineTrans mat = layoutTransform;
    AffineTrans mat2 = matrix;

    eff.setTransparency(shaded);

    updateMatrices(transformData);
    camView.copyCameraTransform(mat2);
    // Builds view * camera * world: camera times world first, then the view is applied on
    // the left.
    mat.mul(mat2, worldTransform);
    camView.copyViewTransform(mat2);
    mat.mul(mat2, mat);
    layout.setAffineTrans(mat);

    if(looping && actionTable != null)
    {
      currentFrame += frameStep;
      // Wraps to frameStep, not zero: with 40 frames the step is 5, so frames run 5, 10 ... 35,
      // then 40 resets to 5.
      if(currentFrame >= actionTable.getNumFrames(0))
        currentFrame = frameStep;
      figure.setPosture(actionTable, 0, currentFrame);
    }

    g3d.renderFigure(figure, x, y, layout, eff);

    if(flushOnRender)
      g3d.flush();
  }

  public final boolean setTexture(Texture texture)
  {
    // Wrap the single texture in an array
    if(texture != null)
    {
      textures = new Texture[1];
      textures[0] = texture;
      try
      {
        figure.setTexture(textures);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    return false;
  }

  public final boolean setTextures(Texture[] newTextures)
  {
    textures = newTextures;
    // The field is replaced even when false is returned, so getTexture reflects the new array
    // either way.
    if(textures != null && textures[0] != null)
    {
      figure.setTexture(textures);
      return true;
    }
    return false;
  }

  public final Texture getTexture()
  {
    // Return the first texture
    if(textures != null)
      return textures[0];
    return null;
  }
  
  public final void setActionTable(ActionTable actionTable)
  {
    this.actionTable = actionTable;
    // actionTable must be non-null; with fewer than 8 frames the step is 0, so looping never moves
    // the pose.
    this.frameStep = (this.actionTable.getNumFrames(0)/8);
  }

  public final RenderNode copy()
  {
    // The copy shares this figure, texture array and action table, and its frame starts at 0.
    FigureSprite copy = new FigureSprite(figure, null, looping);
    if(textures != null)
      copy.setTextures(textures);
    if(actionTable != null)
      copy.setActionTable(actionTable);
    copyStateTo(copy);
    return copy;
  }
}
