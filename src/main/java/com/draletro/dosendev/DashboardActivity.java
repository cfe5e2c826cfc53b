package com.draletro.dosendev;

/**
 * Base of the dashboard screens, which list the app's other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
