/*
 * Links exercise sessions to step, distance and calorie records that report the same start and end
 * second and the same data origin, storing each match on both records. isSuitable tells the caller
 * which pairs of types to pass. associate then compares every left record with every right record,
 * using the session from whichever side holds one. Each record's associated set is created the
 * first time it is needed.
 */
package com.zenledor.apiv3.healthconnect.associated

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import com.zenledor.apiv3.network.endpoints.RecordWithAssociated
import java.time.Instant
import java.util.LinkedHashSet
import kotlin.reflect.KClass

/**
 * Association provider that links exercise sessions with steps, distance and calorie
 * records sharing the same start time, end time and data origin.
 */
class GFitExerciseAssociationProvider : AssociationProvider {

	private val supportedTypes = setOf(
		StepsRecord::class,
		DistanceRecord::class,
		TotalCaloriesBurnedRecord::class,
		ActiveCaloriesBurnedRecord::class,
	)

	override fun isSuitable(classLeft: KClass<out Record>, classRight: KClass<out Record>): Boolean {
		// Because && binds tighter than ||, this is true only when one side is
		// ExerciseSessionRecord and the other is one of the four supported types, so two sessions
		// are never paired.
		return classLeft == ExerciseSessionRecord::class && classRight in supportedTypes ||
			classRight == ExerciseSessionRecord::class && classLeft in supportedTypes
	}

	override fun associate(left: List<RecordWithAssociated>, right: List<RecordWithAssociated>) {
		for (leftRecord in left)
			// Every left record is checked against every right record, so the work grows as
			// left.size times right.size.
			for (rightRecord in right) {
				val associated = when {
					leftRecord.record is ExerciseSessionRecord -> leftRecord.record.matches(rightRecord.record)
					rightRecord.record is ExerciseSessionRecord -> rightRecord.record.matches(leftRecord.record)
					else -> false
				}
				// A match is stored on both records, and LinkedHashSet keeps insertion order while
				// ignoring a record equal to one already added.
				if (associated) {
					if (leftRecord.associated == null)
						leftRecord.associated = LinkedHashSet()
					leftRecord.associated?.add(rightRecord.record)

					if (rightRecord.associated == null)
						rightRecord.associated = LinkedHashSet()
					rightRecord.associated?.add(leftRecord.record)
				}
			}
	}

	private fun ExerciseSessionRecord.matches(other: Record): Boolean {
		val otherType = other::class
		if (otherType in supportedTypes) {
			val otherStart: Instant? = when (other) {
				is StepsRecord -> other.startTime
				is DistanceRecord -> other.startTime
				is ActiveCaloriesBurnedRecord -> other.startTime
				is TotalCaloriesBurnedRecord -> other.startTime
				else -> null
			}
			val otherEnd: Instant? = when (other) {
				is StepsRecord -> other.endTime
				is DistanceRecord -> other.endTime
				is ActiveCaloriesBurnedRecord -> other.endTime
				is TotalCaloriesBurnedRecord -> other.endTime
				else -> null
			}
			// Only whole epoch seconds are compared, so fractions of a second are ignored:
			// 10:00:00.200 matches 10:00:00.900, but 10:00:00.900 does not match 10:00:01.100.
			if (otherStart != null &&
				startTime.epochSecond == otherStart.epochSecond &&
				otherEnd != null &&
				endTime.epochSecond == otherEnd.epochSecond &&
				metadata.dataOrigin == other.metadata.dataOrigin
			)
				return true
		}
		return false
	}
}
