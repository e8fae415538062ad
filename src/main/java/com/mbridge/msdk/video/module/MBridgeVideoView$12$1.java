/*
 * Handles a click by recording whether the clicked view was a text view on the campaign view, then
 * picking one of two outer-view routines from the reward template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a;

final class MBridgeVideoView$12$1
  extends a
{
  final MBridgeVideoView$12 this$1;
  
  MBridgeVideoView$12$1(MBridgeVideoView$12 outer)
  {
    this.this$1 = outer;
  }
  
  @Override
  protected final void a(View view)
  {
    // Click source: 1 when a text view was clicked, 2 for any other view
    if (view instanceof TextView) {
      this.this$1.this$0.campaignView.setTriggerClickSource(1);
    } else {
      this.this$1.this$0.campaignView.setTriggerClickSource(2);
    }
    // A null reward template mode skips the f() call and falls through to the "video_play_click"
    // branch; only a mode whose f() returns 902 takes the first branch.
    if ((this.this$1.this$0.campaignView.getRewardTemplateMode() != null) && (this.this$1.this$0.campaignView.getRewardTemplateMode().f() == 902))
    {
      MBridgeVideoView.access$10300(this.this$1.this$0);
    } else {
      MBridgeVideoView.access$9800(this.this$1.this$0, "video_play_click");
    }
  }
}
