/*
 * Plays one animation across several views in turn: createlink strings the views into a list
 * behind an empty head node, and startAnim walks that list, showing each view and starting the
 * shared splash_text animation on it one second after the previous one.
 */
package com.kk.poem.bean;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.kk.poem.wyw.R;

public class Linklist {
    public LNode head;

    /**
     * Each call replaces head, so only the views from the latest call are played; with no views
     * head has no next node and startAnim does nothing.
     */
    public void createlink(View... animViews) {
        LNode node;
        head = new LNode();
        LNode tail = head;
        for (int i = 0; i < animViews.length; i++) {
            node = new LNode();
            node.setData(animViews[i]);
            tail.setNext(node);
            node.setNext(null);
            tail = node;
        }
    }

    public void startAnim(Context context) {
        if (head != null && head.getNext() != null) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.splash_text);
            doAnim(animation, head.getNext());
        }
    }

    /**
     * With three views the animations start at 0, 1000 and 2000 ms; the last view gets no delayed
     * step, so its animation stays attached.
     */
    private void doAnim(final Animation animation, final LNode nextNode) {
        final View anim = nextNode.getData();
        anim.setVisibility(View.VISIBLE);
        anim.startAnimation(animation);
        if (nextNode.getNext() != null) {
            anim.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // One Animation instance is shared by every view, so it is detached from this
                    // view before being restarted on the next one.
                    anim.setAnimation(null);
                    doAnim(animation, nextNode.getNext());
                }
            }, 1000);
        }
    }

    class LNode {
        private View data;
        private LNode next;

        public void setData(View data) {
            this.data = data;
        }

        public View getData() {
            return data;
        }

        public void setNext(LNode next) {
            this.next = next;
        }

        public LNode getNext() {
            return next;
        }
    }
}
