/*
 * Declares operations to send, update and remove letter messages, removal being keyed by receiver
 * and timestamp.
 */
package com.velnerix.service;

import com.velnerix.bean.MessageLetterBean;

public interface IMessageController {
	void sendLetterMessage(MessageLetterBean letter);
	void updateLetterMessage(final String letterId);
	void updateAllMessage();

	void removeLetterMessage(final String receiver, double ts);
}
