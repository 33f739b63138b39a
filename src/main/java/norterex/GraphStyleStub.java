/*
 * An EdgeStyle that only records the last color or style given to it, wrapping a plain Color
 * through CommitList.of; highlight, dimming, lane and overlay calls are ignored and the depth is
 * always 0.
 */
package norterex;

import org.eclipse.swt.graphics.Color;

class GraphStyleStub implements EdgeStyle
{
  CommitList colorStyle;

  @Override
  public void setColor( Color color )
  {
    colorStyle = CommitList.of( color );
  }

  @Override
  public void setStyle( CommitList commitList )
  {
    colorStyle = commitList;
  }

  @Override
  public void setHighlighted( boolean highlighted )
  {
  }

  @Override
  public void setDimmed( boolean dimmed )
  {
  }

  @Override
  public int getDepth()
  {
    return 0;
  }

  @Override
  public void setLane( int priority )
  {
  }

  @Override
  public void setOverlay( GraphOverlay graphOverlay )
  {
  }
}
