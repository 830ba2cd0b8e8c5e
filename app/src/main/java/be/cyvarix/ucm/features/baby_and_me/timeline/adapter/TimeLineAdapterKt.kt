package be.cyvarix.ucm.features.baby_and_me.timeline.adapter
