// Stand-in for AppLovin MAX's error (an ad service that cannot be had here).
package com.applovin.mediation

interface MaxError
