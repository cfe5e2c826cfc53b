package com.draletro.dosendev;

import android.app.Application;

/**
 * Application base of the app; AndromoApplication builds its start-up on it.
 */
public class AirBopApplication extends Application {
}
