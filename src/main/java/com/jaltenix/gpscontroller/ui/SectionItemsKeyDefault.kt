package com.jaltenix.gpscontroller.ui
