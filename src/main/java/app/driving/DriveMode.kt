package app.driving

/**
 * Listed in the order of the 0..3 codes that updateUi maps from speedMode.
 */
enum class DriveMode {
    PEDESTRIAN,
    ECO,
    NORMAL,
    SPORT,
}
