package me.twig.twigme.interfaces;

/**
 * For fragments inside a pager: called when their page is left or shown again.
 */
public interface FragmentLifecycle {

    void onPauseFragment();

    void onResumeFragment();
}
