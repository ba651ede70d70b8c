/*
 * Callbacks to reset, report progress on, and finish a shipping-cost computation.
 */
package com.zalveza.sider.fragments;

public interface ComputeShippingCostListener {
    public void resetComputation();

    public void resetView();

    public void computeInProgress();

    public void computeDone(boolean hasShippingCosts);
}
