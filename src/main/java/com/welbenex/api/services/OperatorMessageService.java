package com.welbenex.api.services;

import com.welbenex.api.dto.files.OperatorMessageResponseDTO;
import com.welbenex.api.dto.files.PostOperatorMessageDTO;
import com.welbenex.api.dto.files.ReplyOperatorMessageDTO;

import java.sql.SQLException;
import java.util.List;

/**
 * Operator messages: read one or all, post a new one, and store the operator's reply.
 */
public interface OperatorMessageService {

    /**
     * The id is a boxed Integer, so it can be null.
     */
    OperatorMessageResponseDTO getByOperatorMessageId(Integer operatorMessageId) throws SQLException;

    List<OperatorMessageResponseDTO> listOperatorMessages() throws SQLException;

    /**
     * Returns a long from the store after posting.
     */
    long postOperatorMessage(PostOperatorMessageDTO postOperatorMessage) throws SQLException;

    /**
     * Stores the reply; returns a long.
     */
    long replyOperatorMessage(ReplyOperatorMessageDTO replyOperatorMessage) throws SQLException;
}
