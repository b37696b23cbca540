// Stand-in for Nokia's UI API (com.nokia.mid.sound), which no registry serves: only the type is used.
package com.nokia.mid.sound;

public class Sound {
}
