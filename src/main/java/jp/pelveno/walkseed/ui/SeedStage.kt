package jp.pelveno.walkseed.ui

// Growth stages of the seed illustration, chosen from the tap count in seedStageBitmap.
enum class SeedStage { Sprout, Leaf, Flower, Tree }
