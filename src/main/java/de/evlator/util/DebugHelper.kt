/*
 * Holds fixed lists of test identifiers and hands out one entry id at random.
 */
package de.evlator.util

import java.util.Random

object DebugHelper {

    val testEntryIds = mutableListOf("0_ipqbo8s6", "0_pfl1heju", "0_lya5dg1x", "0_p3fcqfvr", "0_pnpsqdkq", "0_nvh1uhdy")

    val testMediaRecipeIds =
        intArrayOf(5195, 5576, 5991, 4731, 5017, 4564, 4696, 4653, 4361, 5506, 4032, 5309, 5308, 5385, 4645, 4930, 4763, 4935, 4557, 4655, 4783, 4504, 4687, 4381, 4717, 5436, 4424, 5993, 4635, 5279)

    fun getRandTestMediaId(): String {
        val randomizer = Random(System.currentTimeMillis())
        // Picks from testEntryIds, time-seeded, so two calls in the same millisecond pick the same
        // id; an emptied list makes nextInt throw.
        val randIndex = randomizer.nextInt(testEntryIds.size)
        return testEntryIds[randIndex]
    }
}
