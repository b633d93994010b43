package com.valmerix.timeclock
